/*
 * When invoked, looks up the AccountNavigator service and starts the profile settings intent it
 * builds for the stored context.
 */
package com.solvilix.core.settings.items

import account.AccountNavigator
import android.content.Context
import service.ServiceLocator

internal class OpenAccountAction(
    private val context: Context
) : Function0<Unit> {

    override fun invoke() {
        val navigator = ServiceLocator.getInstance().getService(AccountNavigator::class.java)
        context.startActivity(
            navigator.getProfileSettingsIntent(context)
        )
    }
}
