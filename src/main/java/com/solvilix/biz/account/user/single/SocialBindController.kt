/*
 * Binds a third-party social login to an app account. start asks the repository whether the auth
 * token already maps to an account, and on NeedBind it keeps the returned login token and the auth
 * token. The user can then register a new account through onNewUserClicked, or bind an existing
 * one with cookies passed to bindWithCookies or produced by the one-click verify flow. Each
 * network step runs in the supplied scope and reports through the BindCallback. retryAction holds
 * the last step that can be restarted, so retry can replay it.
 */
package com.solvilix.biz.account.user.single

import android.app.Activity
import com.solvilix.base.http.SBClient
import com.solvilix.base.http.cookiestore.PersistentCookieStore
import com.solvilix.base.http.cookiestore.SBCookie
import com.solvilix.biz.account.user.data.api.JVerifyAccountRequest
import com.solvilix.biz.account.user.http.auth.model.Token
import com.solvilix.biz.account.user.misc.BindErrorMessages
import com.solvilix.biz.account.user.sdk.third.ThirdPartyLoginService
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import logging.Logger
import statusbar.StatusBar
import statusbar.StatusBarV2
import logging.ErrorLogger
import java.net.URI

class SocialBindController(
    private val activity: Activity,
    private val scope: CoroutineScope,
    private val loginApi: AccountUserRepository,
) {
    /**
     * Events the controller raises. A step usually pairs setLoading with an outcome, and error
     * paths add onFinish or onDismiss.
     */
    interface BindCallback {
        fun onNeedBind()
        fun onAlreadyBound()
        fun onOneClickUnavailable()
        fun onSuccess()
        fun onFinish()
        fun onError(message: String?)
        fun setLoading(loading: Boolean)
        fun onDismiss()
    }

    /**
     * When null, start, onNewUserClicked and bindOldAccount stop before sending any request.
     */
    var callback: BindCallback? = null

    /**
     * Set only by a NeedBind result in start and cleared at the beginning of each start that is
     * not forced. Its token is required by onNewUserClicked and bindOldAccount.
     */
    var loginToken: Token? = null
    /**
     * Records the auth token that produced loginToken, so that start can tell whether a forced
     * rebind may reuse the stored login token.
     */
    var authToken: String? = null
    /**
     * When true, and start gets the same authToken while a loginToken is present, start skips the
     * request and goes straight to onNeedBind.
     */
    var forceRebind: Boolean = false
    var appName: String? = null

    /**
     * Replayed by retry. start, quickLoginThenBind and setRetryAction each overwrite it with their
     * own step.
     */
    private var retryAction: (() -> Unit)? = null


    fun start(appName: String, authToken: String) {
        this.appName = appName
        retryAction = { start(appName, authToken) }
        val cb = callback ?: return

        // The flag only applies to the very next start call
        val force = forceRebind
        forceRebind = false
        // Example: after a NeedBind for token A, setting forceRebind and calling start with A
        // reports onNeedBind with no request. Calling with B falls through and queries again.
        if (force && loginToken != null && authToken == this.authToken) {
            cb.onNeedBind()
            return
        }

        // Both tokens are cleared before the request, so a failed query leaves no old token for
        // onNewUserClicked or bindOldAccount to use.
        loginToken = null
        this.authToken = null
        cb.setLoading(true)
        scope.launch {
            try {
                when (val state = loginApi.authenticateToken(appName, authToken)) {
                    is AccountUserRepository.LoginState.Success -> {
                        cb.setLoading(false)
                        cb.onAlreadyBound()
                    }

                    is AccountUserRepository.LoginState.NeedBind -> {
                        loginToken = state.token
                        this@SocialBindController.authToken = authToken
                        cb.setLoading(false)
                        cb.onNeedBind()
                    }
                }
            } catch (e: LoginHttpException) {
                reportHttpError("LOGIN_ERROR_QUERY_ACCOUNT_FOR_THIRD", e.code)
                cb.onError(toErrorMessage(e.resp))
                cb.onFinish()
            } catch (e: Throwable) {
                // Cancellation is rethrown so the scope cancels normally instead of reporting it
                // as a login error.
                if (e is CancellationException) throw e
                ErrorLogger.log("LoginError", "LOGIN_ERROR_QUERY_ACCOUNT_FOR_THIRD_OTHER_ERROR")
                cb.onError(toErrorMessage(e))
                cb.onFinish()
            }
        }
    }

    fun onNewUserClicked() {
        val cb = callback ?: return
        val appName = appName
        if (appName == null) {
            Logger.warn(TAG, "create account failed, appName is null")
            cb.onFinish()
            return
        }
        val bindToken = loginToken?.token
        if (bindToken == null) {
            Logger.warn(TAG, "create account failed, token is null")
            cb.onFinish()
            return
        }

        // Any current session is logged out before loading starts, even if the registration later
        // fails.
        loginApi.logout()
        cb.setLoading(true)
        scope.launch {
            try {
                loginApi.registerSocial(appName, bindToken)
                cb.setLoading(false)
                cb.onSuccess()
            } catch (e: LoginHttpException) {
                reportHttpError("LOGIN_ERROR_CREATE_ACCOUNT_FOR_THIRD", e.code)
                cb.onError(toErrorMessage(e.resp))
                cb.onFinish()
            } catch (e: Throwable) {
                if (e is CancellationException) throw e
                ErrorLogger.log("LoginError", "LOGIN_ERROR_CREATE_ACCOUNT_FOR_THIRD_OTHER_ERROR")
                // Non-HTTP failures on this path clear loading and report the error but do not
                // call onFinish.
                cb.setLoading(false)
                cb.onError(toErrorMessage(e))
            }
        }
    }

    fun startOneClickLogin() {
        // The provider arrives through the lambda. A null or unrecognised provider falls into the
        // else branch of onOneClickProvider.
        ThirdPartyLoginService.getInstance().fetchProvider(activity) { provider ->
            onOneClickProvider(provider)
        }
    }

    fun bindWithCookies(cookies: List<SBCookie>?) {
        bindOldAccount(cookies)
    }

    fun retry() {
        retryAction?.invoke()
    }

    /** After recreation, a retry asks the section to finish its sign-in again. */
    fun setRetryAction(callback: BindCallback) {
        // The given callback is captured here, rather than read from the callback field when retry
        // runs.
        retryAction = { callback.onAlreadyBound() }
    }

    private fun onOneClickProvider(provider: ThirdPartyLoginService.OneClickProvider?) {
        when (provider) {
            ThirdPartyLoginService.OneClickProvider.FLY_VERIFY -> {
                startFlyVerifyLogin()
            }

            ThirdPartyLoginService.OneClickProvider.SHANYAN -> {
                startShanyanLogin()
            }

            else -> {
                ErrorLogger.log("LoginError", "LOGIN_ERROR_LOGIN_J_VERIFY_NOT_ENABLE")
                callback?.onOneClickUnavailable()
            }
        }
    }

    private fun startFlyVerifyLogin() {
        val listener = object : StatusBar.StatusBarConfig {}
        ThirdPartyLoginService.getInstance().flyVerifyProvider
            .apply(activity, listener)
    }

    private fun startShanyanLogin() {
        val listener = object : StatusBarV2.StatusBarV2Config {}
        ThirdPartyLoginService.getInstance().shanyanProvider
            .applyWithText(activity, "其他方式登录 >", listener)
    }

    /**
     * Registers with the verify request and reads the cookies that registration left in the
     * persistent store. It then logs out and hands those cookies to bindOldAccount, which binds
     * them to the stored login token.
     */
    private fun quickLoginThenBind(request: JVerifyAccountRequest?) {
        val cb = callback ?: return
        // A retry re-runs the quick login with the original request.
        retryAction = { quickLoginThenBind(request) }

        loginApi.logout()
        cb.setLoading(true)
        scope.launch {
            try {
                loginApi.registerByVerify(request)
                val persistedCookies = PersistentCookieStore.getIntance(activity).cookies
                // The cookies are read before this logout, so bindOldAccount gets them whatever
                // logout does to the session.
                loginApi.logout()
                bindOldAccount(persistedCookies)
            } catch (e: LoginHttpException) {
                reportHttpError("LOGIN_ERROR_CREATE_ACCOUNT_FOR_J", e.code)
                cb.onError(toErrorMessage(e.resp))
                cb.onFinish()
            } catch (e: Throwable) {
                if (e is CancellationException) throw e
                ErrorLogger.log("LoginError", "LOGIN_ERROR_CREATE_ACCOUNT_FOR_J_OTHER_ERROR")
                // Non-HTTP failures here dismiss instead of finishing, and loading is not cleared.
                cb.onDismiss()
                cb.onError(toErrorMessage(e))
            }
        }
    }

    private fun bindOldAccount(cookies: List<SBCookie>?) {
        val cb = callback ?: return
        val appName = appName
        val bindToken = loginToken?.token
        // Example: an empty cookie list fails this check just as null does, so onFinish fires
        // without a bind request.
        if (appName == null || bindToken == null || cookies.isNullOrEmpty()) {
            Logger.warn(TAG, "bind account failed, appName/token/cookies null")
            cb.onFinish()
            return
        }

        cb.setLoading(true)
        scope.launch {
            try {
                loginApi.bindSocial(appName, bindToken, cookies)
                // Cookies are saved only after bindSocial succeeds, so a failed bind writes
                // nothing to the store here.
                saveCookies(cookies)
                cb.setLoading(false)
                cb.onSuccess()
            } catch (e: LoginHttpException) {
                reportHttpError("LOGIN_ERROR_BIND_ACCOUNT_FOR_THIRD", e.code)
                cb.onError(toErrorMessage(e.resp))
                cb.onFinish()
            } catch (e: Throwable) {
                if (e is CancellationException) throw e
                ErrorLogger.log("LoginError", "LOGIN_ERROR_BIND_ACCOUNT_FOR_THIRD_OTHER_ERROR")
                cb.setLoading(false)
                cb.onError(toErrorMessage(e))
            }
        }
    }

    private fun saveCookies(cookies: List<SBCookie>) {
        val store = PersistentCookieStore.getIntance(activity)
        // Every cookie is filed under BASE_API_URL, whatever domain the cookie itself carries.
        val uri = URI.create(SBClient.BASE_API_URL)
        for (c in cookies) {
            store.add(uri, c)
        }
    }

    /**
     * HTTP failures are mapped from their response, and any other throwable is mapped directly.
     */
    private fun toErrorMessage(e: Throwable?): String? {
        if (e == null) return null
        return if (e is LoginHttpException) {
            BindErrorMessages.messageOf(e.resp)
        } else {
            BindErrorMessages.messageOf(e)
        }
    }

    // 410: account removed, 451: account blocked
    private fun reportHttpError(prefix: String, code: Int) {
        // Example: code 451 with prefix LOGIN_ERROR_BIND_ACCOUNT_FOR_THIRD logs
        // LOGIN_ERROR_BIND_ACCOUNT_FOR_THIRD_BLOCKED, while 500 logs
        // LOGIN_ERROR_BIND_ACCOUNT_FOR_THIRD_OTHER_HTTP_ERROR.
        val type = when (code) {
            451 -> "BLOCKED"
            410 -> "ACCOUNT_REMOVED"
            else -> "OTHER_HTTP_ERROR"
        }
        ErrorLogger.log("LoginError", "${prefix}_$type")
    }

    private companion object {
        private const val TAG = "3rdBindCtrl"
    }
}
