package com.solvilix.lib.networkexperience

import android.app.Application
import com.solvilix.kit.BayUtilMisc

/**
 * True when the name from BayUtilMisc.getProcessName equals the package name, which Android uses
 * as the main process name by default.
 */
internal object MainProcessCheck {
    fun isMainProcess(application: Application): Boolean =
        BayUtilMisc.getProcessName(application) == application.packageName
}
