/*
 * Supplies an Activity on demand; OverlayPresenter.present takes one.
 */
package app.overlay

import android.app.Activity

interface ActivityProvider {
    val activity: Activity
}
