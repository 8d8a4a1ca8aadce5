/*
 * When invoked, shows a confirmation dialog and runs onLogout only if the positive button is
 * pressed; the negative button just dismisses it.
 */
package com.solvilix.core.settings.items

import android.app.Activity
import android.app.AlertDialog

internal class ExitConfirmAction(
    private val activity: Activity,
    private val onLogout: Function0<Unit>
) : Function0<Unit> {

    override fun invoke() {
        // No dialog is shown on an activity that is already finishing.
        if (!activity.isFinishing) {
            val builder = android.app.AlertDialog.Builder(activity)
                .setMessage("\n 确定要退出吗?\n")
            builder.setPositiveButton("退出") { dialog, whichButton ->
                onLogout.invoke()
            }
                .setNegativeButton("取消", null).show()
        }
    }
}
