/*
 * Routes login screens by passing step changes to LoginStepManager. After a successful login it
 * tracks the login, stores the login type, reports the result, and then either opens the main
 * screen or moves to phone binding.
 */
package com.solvilix.biz.account.user.single

import android.app.Activity
import android.os.Bundle
import com.solvilix.biz.account.user.misc.UserMiscHelper
import com.solvilix.biz.account.user.sdk.v3bay.UserV3
import events.RegisterEvent

class LoginNavigator(
    private val activity: Activity,
    private val controller: LoginStepManager
) {
    fun openHome() {
        // The pending-login flag is cleared before the main screen starts.
        HomeSection.setPendingLogin(false)
        UserMiscHelper.startMain(activity)
    }

    fun navigateTo(step: LoginStep, bundle: Bundle? = null, addToBackStack: Boolean = true, clearTop: Boolean = false) {
        controller.navigateTo(step, bundle, addToBackStack, clearTop)
    }
    fun onLoginSuccess(userV3: UserV3, isHome: Boolean, loginType: Int) {
        RegisterEvent.trackLogin(activity, userV3)
        UserMiscHelper.setLoginType(loginType)
        UserMiscHelper.onLoginResult(activity, loginType)
        // Phone binding is entered with clearTop set to true.
        if (isHome) openHome() else navigateTo(LoginStep.BIND_PHONE, clearTop = true)
    }
    fun goBack(): Boolean = controller.goBack()
    /**
     * HOME is not added to the back stack.
     */
    fun goHome() = controller.navigateTo(LoginStep.HOME, null, false)
}
