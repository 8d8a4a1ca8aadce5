/*
 * Receiver for an activity's release, result, key-down and back-press events.
 */
package app.overlay

import android.content.Intent
import android.view.KeyEvent

interface ActivityEvents {
    fun release()

    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?)

    fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean

    fun onBackPressed(): Boolean
}
