/*
 * Passes the injected extra view provider to DebugActivity's static setter whenever this startup
 * step runs.
 */
package app.debug

import android.content.Context
import extras.ExtraViewProvider
import startup.Initializer
import com.solvilix.biz.misc.activity.DebugActivity

class DebugInitializer(
    private val debugConfig: ExtraViewProvider
) : Initializer {
    override fun init(context: Context) {
        DebugActivity.setExtraProvider(debugConfig)
    }
}
