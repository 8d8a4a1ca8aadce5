package app.debug

import android.content.Context
import app.config.DebugConfig
import startup.Initializer
import com.solvilix.biz.misc.activity.DebugActivity

class DebugInitializer(
    private val debugConfig: DebugConfig
) : Initializer {
    override fun init(context: Context) {
        // The config is passed to DebugActivity through a class-level setter, not an instance.
        DebugActivity.setDebugConfig(debugConfig)
    }
}
