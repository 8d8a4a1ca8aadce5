package com.solvilix.biz.account.user.single

import android.content.Intent
import android.os.Handler
import android.os.Looper
import app.account.api.UserDataSource
import logging.ErrorLogger

/**
 * Runs a WeChat / Weibo / QQ login attempt through the SDK and reports the outcome via [Callback].
 */
class ThirdPartyLoginHelper(private val thirdLoginApi: UserDataSource) {

    private val handler = Handler(Looper.getMainLooper())
    @Volatile
    var state: Int = STATE_IDLE
        private set
    private var callback: Callback? = null
    private var loginType: Int = -1
    private var timeoutPending = false

    private val timeoutTask = Runnable { onTimeout() }

    /** Per-attempt callback. SDK responses are translated into these events. */
    interface Callback {
        fun onAuthSuccess(loginType: Int, accessToken: String)
        fun onAuthCancelled()
        fun onAuthFailed(msg: String?)
        /** Called when no SDK result arrived within [TIMEOUT_MS]. */
        fun onAppNotInstalled()
        /** Non-fatal message; caller decides UI. */
        fun showMessage(msg: String)
    }

    /** Registers the SDK callback for [loginType] and launches the third-party app. */
    fun loginAndLaunch(loginType: Int, callback: Callback) {
        // The SDK callback is registered before the app is prepared; state moves to LAUNCHING only
        // after that.
        startLogin(loginType, callback)
        state = STATE_LAUNCHING
        // startLogin registers nothing for unknown types, so they finish at once and report a
        // failure.
        when (loginType) {
            1 -> thirdLoginApi.prepareWechat()
            2 -> thirdLoginApi.prepareWeibo()
            3 -> thirdLoginApi.prepareQq()
            else -> { state = STATE_FINISHED; callback.onAuthFailed("未知三方登录类型") }
        }
    }

    /** Registers the SDK callback for [loginType] without launching the app. */
    fun login(loginType: Int, callback: Callback) {
        // State is left unchanged, so scheduleTimeout does nothing until markReady or updateState
        // moves it to WAITING.
        startLogin(loginType, callback)
    }

    /** Moves [state] from launching to waiting. */
    fun markReady() {
        if (state == STATE_LAUNCHING) {
            state = STATE_WAITING
        }
    }

    /** Sets [state]; a launching state is promoted to waiting. */
    fun updateState(newState: Int) {
        state = newState
        // A LAUNCHING value is promoted, so this method never leaves the helper in the launching
        // state.
        if (state == STATE_LAUNCHING) {
            state = STATE_WAITING
        }
    }

    /** Posts the SDK-timeout runnable. */
    fun scheduleTimeout() {
        // Armed only while waiting and at most once; a second call before the task runs or is
        // cancelled is ignored.
        if (state != STATE_WAITING || timeoutPending) return
        timeoutPending = true
        handler.postDelayed(timeoutTask, TIMEOUT_MS)
    }

    fun cancelTimeout() {
        handler.removeCallbacks(timeoutTask)
        timeoutPending = false
        // Besides cancelling the timer this also resets the SDK through thirdLoginApi.reset().
        thirdLoginApi.reset()
    }

    fun isWaitingAuth(): Boolean = state == STATE_WAITING

    /** Forwards an activity result to the third-party login SDK. */
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        thirdLoginApi.handleActivityResult(requestCode, resultCode, data)
    }

    /** Stores [loginType] and [callback] and registers the matching SDK callback. */
    private fun startLogin(loginType: Int, callback: Callback) {
        this.loginType = loginType
        this.callback = callback
        when (loginType) {
            // Each provider's SDK callback is translated into the high-level [Callback].
            1 -> thirdLoginApi.loginWechat(object : UserDataSource.WechatLoginCallback {
                // Every SDK outcome sets FINISHED before calling back, so a timeout that fires
                // later does nothing.
                override fun onNotInstalled() { state = STATE_FINISHED; callback.showMessage("\u8bf7\u5148\u5b89\u88c5\u5fae\u4fe1") }
                override fun onFailure() {
                    ErrorLogger.log("LoginError", ERROR_WECHAT_LOGIN_FAIL)
                    state = STATE_FINISHED; callback.onAuthFailed("\u6388\u6743\u5931\u8d25")
                }
                override fun onCancel() {
                    ErrorLogger.log("LoginError", ERROR_WECHAT_LOGIN_CANCEL)
                    state = STATE_FINISHED; callback.onAuthCancelled()
                }
                override fun onSuccess(accessToken: String) {
                    state = STATE_FINISHED; callback.onAuthSuccess(1, accessToken)
                }
            })
            2 -> thirdLoginApi.loginWeibo(object : UserDataSource.WeiboLoginCallback {
                override fun onNotInstalled() { state = STATE_FINISHED; callback.showMessage("\u8bf7\u5148\u5b89\u88c5\u5fae\u535a") }
            })
            3 -> thirdLoginApi.loginQq(object : UserDataSource.QqLoginCallback {
                override fun onNotInstalled() { state = STATE_FINISHED; callback.showMessage("\u8bf7\u5148\u5b89\u88c5QQ") }
                override fun onSuccess(accessToken: String) {
                    state = STATE_FINISHED; callback.onAuthSuccess(3, accessToken)
                }
                override fun onCancel() {
                    ErrorLogger.log("LoginError", ERROR_QQ_LOGIN_CANCEL)
                    state = STATE_FINISHED; callback.onAuthCancelled()
                }
                override fun onFailure(errorCode: Int, subErrorCode: String?, msg: String?) {
                    ErrorLogger.log("LoginError", ERROR_QQ_LOGIN_FAIL)
                    state = STATE_FINISHED
                    // The failure text carries the SDK error code, sub-code and message.
                    callback.onAuthFailed("\u6388\u6743\u5931\u8d25: $errorCode errorCode $subErrorCode $msg")
                }
            })
        }
    }

    private fun onTimeout() {
        timeoutPending = false
        // A result that already arrived has set FINISHED, so a late timeout is a no-op.
        if (state != STATE_WAITING) return
        state = STATE_FINISHED
        callback?.onAppNotInstalled()
    }

    companion object {
        const val STATE_IDLE = 0
        const val STATE_LAUNCHING = 1
        const val STATE_WAITING = 2
        const val STATE_FINISHED = 3

        /**
         * 5000 ms, i.e. 5 s without an SDK result before onAppNotInstalled is reported.
         */
        private const val TIMEOUT_MS = 5000L
        private const val ERROR_WECHAT_LOGIN_FAIL = "LOGIN_ERROR_WECHAT_LOGIN_FAIL"
        private const val ERROR_WECHAT_LOGIN_CANCEL = "LOGIN_ERROR_WECHAT_LOGIN_CANCEL"
        private const val ERROR_QQ_LOGIN_FAIL = "LOGIN_ERROR_QQ_LOGIN_FAIL"
        private const val ERROR_QQ_LOGIN_CANCEL = "LOGIN_ERROR_QQ_LOGIN_CANCEL"
    }
}
