/*
 * Each time it is invoked, starts NetworkDetectActivity from the stored context with an explicit
 * intent, as a settings item action.
 */
package com.solvilix.core.settings.items

import android.content.Context
import android.content.Intent
import com.solvilix.core.apm.network.detect.NetworkDetectActivity

internal class OpenNetworkDetectAction(private val context: Context) : Function0<Unit> {

    override fun invoke() {
        context.startActivity(
            Intent(context, NetworkDetectActivity::class.java)
        )
    }
}
