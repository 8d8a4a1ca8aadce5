/*
 * Drives a bind-phone screen. start() loads the user and stops if a social entry with provider
 * name phone already exists. Otherwise it resolves a visible or invisible plan string, then either
 * launches one-click binding through a provider from ThirdPartyLoginService or falls back to
 * SMS-code binding via onReset. The SMS path uses sendSms and bindWithSmsCode, and failed binds
 * are passed to RebindProbe, which may turn them into a login result. Results reach the UI only
 * through the registered Callback, so start, sendSms and bindWithSmsCode do nothing until
 * setCallback has run.
 */
package com.solvilix.biz.account.user.single

import abtest.AbTestService
import android.app.Activity
import android.text.TextUtils
import com.solvilix.biz.account.user.data.api.JVerifyAccountRequest
import com.solvilix.biz.account.user.http.abtest.model.WordsAbTestPlan
import com.solvilix.biz.account.user.misc.BindErrorMessages
import com.solvilix.biz.account.user.misc.RebindProbe
import com.solvilix.biz.account.user.sdk.third.ThirdPartyLoginService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import logging.ErrorLogger
import statusbar.StatusBar
import statusbar.StatusBarV2
import app.scheduler.MainSchedulers
import rx.schedulers.Schedulers
import tracking.AuthTracker
import java.net.HttpURLConnection
import java.util.concurrent.CancellationException
import kotlin.coroutines.resume

/**
 * 绑定手机号页面的流程控制：
 *
 * 1. 调用 getUserDetail 检查手机号是否已绑定
 * 2. 获取 SkipPlan，判断是否显示“其他方式登录”
 * 3. 若未绑定则按 [useSkipPlan] 决定是否发起一键绑定，否则回退到短信验证码绑定
 * 4. 把失败转换为错误文案
 */
class BindPhoneController(
    private val activity: Activity,
    private val scope: CoroutineScope,
    private val loginApi: AccountUserRepository,
    /**
     * 获取 SkipPlan 后是否发起一键绑定；为 false 时直接回退到短信验证码绑定
     */
    private val useSkipPlan: Boolean,
) {

    /**
     * Receives every UI-facing outcome; a path that turns loading on may end it with
     * setLoading(false), dismissLoading or onReset (via resetVerification), and onError can be
     * followed by onBlocked or preceded by onSmsSendFailed.
     */
    interface Callback {

        /**
         * 短信验证码绑定提交开始或结束
         */
        fun setSubmitting(submitting: Boolean)

        /**
         * loading开始和结束
         */
        fun setLoading(loading: Boolean)

        /**
         * 关闭loading
         */
        fun dismissLoading()

        /**
         * 展示错误文案
         */
        fun onError(msg: String?)

        /**
         * 手机号已绑定
         */
        fun onPhoneAlreadyBound()

        /**
         * SkipPlan 是否为 visible
         */
        fun onSkipPlan(visible: Boolean)

        /**
         * 登录成功
         */
        fun onLoginSuccess(resp: RebindParams)

        /**
         * 绑定操作成功
         */
        fun onBindSuccess()

        /**
         * 回退到短信验证码绑定
         */
        fun onReset()

        /**
         * 账号已注销或被封禁
         */
        fun onBlocked()

        /**
         * 发送验证码失败
         */
        fun onSmsSendFailed()
    }

    /**
     * Null until setCallback; each operation reads it once into a local, so a launched coroutine
     * keeps reporting to the callback that was present when it started.
     */
    private var callback: Callback? = null
    /**
     * Last action that retry replays; null before any start, in which case retry falls back to
     * start.
     */
    private var retryAction: (() -> Unit)? = null

    // SkipPlan 是否为 visible，默认 true；绑定失败交给 RebindProbe 时一并传入
    private var isSkipPlanVisible = true

    fun setCallback(callback: Callback) {
        this.callback = callback
    }

    /**
     * 使用手机号短信验证码绑定
     */
    fun bindWithSmsCode(phoneNumber: String, smsCode: String) {
        val cb = this.callback ?: return
        cb.setSubmitting(true)
        scope.launch {
            try {
                loginApi.loginBySms(phoneNumber, smsCode)
                AuthTracker.trackBindSuccess("verification_code")
                cb.setSubmitting(false)
                cb.onBindSuccess()
            } catch (t: Throwable) {
                // Coroutine cancellation is rethrown so the job stops instead of being logged and
                // shown as a bind error; the same pattern appears in every generic catch here.
                if (t is CancellationException) throw t
                ErrorLogger.report("LoginError", "LOGIN_ERROR_BIND_PHONE_FAIL")
                cb.setSubmitting(false)
                // 交由 RebindProbe 处理失败，可能直接得到登录结果
                val loginResult = RebindProbe.probe(loginApi, t, phoneNumber, isSkipPlanVisible, "verification_code")
                // The probe received the phone number and the stored plan visibility, which is
                // still its default true if start has not resolved it; a null result means no
                // login was recovered, so the mapped error text is shown.
                if (loginResult != null) {
                    cb.onLoginSuccess(loginResult)
                } else {
                    cb.onError(toErrorMsg(t))
                }
            }
        }
    }

    /**
     * Runs the stored action, or start when none has been recorded; after a one-click verification
     * attempt it resends that same request instead of restarting the flow.
     */
    fun retry() {
        (retryAction ?: { start() }).invoke()
    }

    /**
     * 获取校验码
     */
    fun sendSms(phoneNumber: String) {
        val cb = this.callback ?: return
        scope.launch {
            try {
                // Success has no callback; only failure is reported, as onSmsSendFailed followed
                // by the error text.
                loginApi.sendSmsCode(phoneNumber)
            } catch (e: Throwable) {
                if (e is CancellationException) throw e
                ErrorLogger.report("LoginError", "LOGIN_ERROR_SEND_SMS_FAIL")
                cb.onSmsSendFailed()
                cb.onError(toErrorMsg(e))
            }
        }
    }

    fun start() {
        val cb = this.callback ?: return
        // Recorded before loading, so retry after any failure in this flow restarts from the user
        // lookup.
        retryAction = { start() }
        cb.setLoading(true)
        scope.launch {
            val user = try {
                loginApi.getUserDetail()
            } catch (e: Throwable) {
                if (e is CancellationException) throw e
                ErrorLogger.report("LoginError", "LOGIN_ERROR_GET_USER_FOR_BIND_PHONE_FAIL")
                cb.dismissLoading()
                cb.onError(toErrorMsg(e))
                return@launch
            }
            // A null socials list counts as not bound, because the null-safe any yields null and
            // null == true is false.
            if (user.socials?.any { TextUtils.equals(it.providerName, "phone") } == true) {
                cb.onPhoneAlreadyBound()
                return@launch
            }

            val planResp = fetchSkipPlan()
            // Only the exact string visible enables the option; invisible or anything else hides
            // it. Example: planResp invisible gives skipLogin false, which is stored for later
            // RebindProbe calls.
            val skipLogin = TextUtils.equals(planResp, "visible")
            isSkipPlanVisible = skipLogin
            cb.onSkipPlan(skipLogin)

            // When useSkipPlan is false the plan is still fetched and reported, but one-click
            // binding is never tried.
            if (!useSkipPlan) {
                // 不发起一键绑定，直接回退到短信验证码绑定
                resetVerification()
            } else {
                startOneClickBind(planResp)
            }
        }
    }

    /**
     * Bridges the Rx plan request into a suspend call that resolves to the plan's userTestPlan
     * string, or to visible when the package check fails or the stream errors.
     */
    private suspend fun fetchSkipPlan(): String = suspendCancellableCoroutine { continuation ->
        // 仅在指定应用内拉取 AB 实验计划，其余直接视为 visible
        if (!TextUtils.equals(activity.packageName, "com.solvilix.sentence")) {
            continuation.resume("visible")
        } else {
            // Fetch errors become the default plan, and a null plan or a userTestPlan that is
            // neither visible nor invisible is also replaced with the default before the value
            // reaches the continuation.
            val sub = AbTestService.from(activity).fetchPlan(ABCODE)
                .onErrorReturn { WordsAbTestPlan.createDefault() }
                .map { plan: WordsAbTestPlan? ->
                    if (plan == null ||
                        (!TextUtils.equals(plan.userTestPlan, "visible") && !TextUtils.equals(plan.userTestPlan, "invisible"))
                    ) {
                        // 数据不合理重置为默认值
                        WordsAbTestPlan.createDefault()
                    } else {
                        plan
                    }
                }
                .subscribeOn(Schedulers.io())
                .observeOn(MainSchedulers.get())
                .subscribe({ plan: WordsAbTestPlan ->
                    if (continuation.isActive) continuation.resume(plan.userTestPlan)
                }, {
                    // isActive prevents resuming a continuation that was already cancelled; the
                    // error branch resolves to visible.
                    if (continuation.isActive) continuation.resume("visible")
                })
            // 协程取消时退订
            continuation.invokeOnCancellation { sub.unsubscribe() }
        }
    }

    /**
     * Submits a one-click verification request; retryAction is set first so retry resends this
     * same request with the same tracking name.
     */
    private fun handleJVerifyBindSuccess(request: JVerifyAccountRequest, trackName: String) {
        val cb = this.callback ?: return
        retryAction = {
            handleJVerifyBindSuccess(request, trackName)
        }
        cb.setLoading(true)
        scope.launch {
            try {
                loginApi.verifyAccount(request)
                AuthTracker.trackBindSuccess(trackName)
                cb.onBindSuccess()
            } catch (e: LoginHttpException) {
                // 403 goes to RebindProbe without a phone number and falls back to SMS binding
                // when no login is recovered; 410 and 451 both end in onBlocked after the error
                // text; other codes only dismiss loading and show the error.
                when (e.code) {
                    HttpURLConnection.HTTP_FORBIDDEN -> {
                        ErrorLogger.report("LoginError", "LOGIN_ERROR_CREATE_ACCOUNT_FOR_J_OTHER_HTTP_ERROR")
                        val loginResult = RebindProbe.probe(loginApi, e, null, isSkipPlanVisible, trackName)
                        if (loginResult != null) {
                            cb.setLoading(false)
                            cb.onLoginSuccess(loginResult)
                        } else {
                            // resetVerification runs before onError, so the UI switches to SMS
                            // binding first and then shows the message.
                            resetVerification()
                            cb.onError(toErrorMsg(e.resp))
                        }
                    }

                    HttpURLConnection.HTTP_GONE -> {
                        ErrorLogger.report("LoginError", "LOGIN_ERROR_CREATE_ACCOUNT_FOR_J_ACCOUNT_REMOVED")
                        cb.onError(toErrorMsg(e.resp))
                        cb.onBlocked()
                    }

                    451 -> {
                        ErrorLogger.report("LoginError", "LOGIN_ERROR_CREATE_ACCOUNT_FOR_J_BLOCKED")
                        cb.onError(toErrorMsg(e.resp))
                        cb.onBlocked()
                    }

                    else -> {
                        ErrorLogger.report("LoginError", "LOGIN_ERROR_CREATE_ACCOUNT_FOR_J_OTHER_HTTP_ERROR")
                        cb.dismissLoading()
                        cb.onError(toErrorMsg(e.resp))
                    }
                }
            } catch (t: Throwable) {
                if (t is CancellationException) throw t
                ErrorLogger.report("LoginError", "LOGIN_ERROR_CREATE_ACCOUNT_FOR_J_OTHER_ERROR")
                cb.dismissLoading()
                cb.onError(toErrorMsg(t))
            }
        }
    }

    /**
     * Null maps to null; a LoginHttpException is mapped through its resp, any other throwable
     * directly. The HTTP branches above already pass e.resp here, so that value goes through the
     * same branches again.
     */
    private fun toErrorMsg(e: Throwable?): String? = when(e) {
        null -> null
        // LoginHttpException 以其 resp 转换错误文案
        is LoginHttpException -> BindErrorMessages.messageOf(e.resp)
        else -> BindErrorMessages.messageOf(e)
    }

    /**
     * Loading starts here and is ended by resetVerification when no supported provider comes back.
     */
    private fun startOneClickBind(plan: String) {
        val cb = this.callback ?: return
        cb.setLoading(true)
        ThirdPartyLoginService.getInstance().fetchProvider(activity) { provider ->
            dispatchOneClickProvider(plan, provider)
        }
    }

    private fun dispatchOneClickProvider(plan: String, provider: ThirdPartyLoginService.OneClickProvider?) {
        // A null or unrecognised provider is logged and falls back to SMS binding.
        when (provider) {
            ThirdPartyLoginService.OneClickProvider.FLY_VERIFY -> {
                startFlyVerify(plan)
            }

            ThirdPartyLoginService.OneClickProvider.SHANYAN -> {
                startShanyanVerify(plan)
            }

            else -> {
                ErrorLogger.report("LoginError", "LOGIN_ERROR_BIND_J_VERIFY_NOT_ENABLE")
                resetVerification()
            }
        }
    }

    private fun startFlyVerify(planResp: String) {
        // The provider gets true only for the exact plan value visible; the listener object
        // overrides nothing.
        val showPlan = TextUtils.equals(planResp, "visible")
        val provider = ThirdPartyLoginService.getInstance().getFlyVerifyProvider()
        provider.applyWithCallback(activity, showPlan, object : StatusBar.StatusBarListener {})
    }

    private fun startShanyanVerify(planResp: String) {
        // Same mapping as startFlyVerify, with the other provider and its StatusBarV2 listener
        // type.
        val showPlan = TextUtils.equals(planResp, "visible")
        val provider = ThirdPartyLoginService.getInstance().getShanyanProvider()
        provider.apply(activity, showPlan, object : StatusBarV2.StatusBarV2Listener {})
    }

    /**
     * Common fallback to SMS binding: tracks entry into verification_code binding, ends loading,
     * then tells the UI to reset; with no callback set, only the tracking call has an effect.
     */
    private fun resetVerification() {
        AuthTracker.trackBindEntry("verification_code")
        this.callback?.setLoading(false)
        this.callback?.onReset()
    }
}

/**
 * Experiment code passed to fetchPlan; only used when the package check in fetchSkipPlan passes.
 */
private const val ABCODE = "ocebu"
