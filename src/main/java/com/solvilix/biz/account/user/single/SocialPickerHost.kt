/*
 * Declares what SocialPickerSection needs from its host. The host supplies the activity,
 * navigator, repository, login config, bind controller and coroutine scope, and takes actions such
 * as showing progress or errors, resetting, exiting, starting auth and setting the page index.
 */
package com.solvilix.biz.account.user.single

import com.solvilix.biz.account.user.sdk.login.LoginConfig
import com.solvilix.biz.common.BizActivity
import kotlinx.coroutines.CoroutineScope

/**
 * Host contract for SocialPickerSection.
 */
interface SocialPickerHost {
    fun getActivity(): BizActivity
    fun getLoginNavigator(): LoginNavigator
    fun getAccountService(): AccountUserRepository
    fun resetPage()
    fun onExit()
    fun showProgress()
    fun showError(message: String?)
    fun getLoginConfig(): LoginConfig
    fun getSocialBindController(): SocialBindController
    fun getCoroutineScope(): CoroutineScope
    fun startAuth(authType: Int)
    fun setPageIndex(index: Int)
}
