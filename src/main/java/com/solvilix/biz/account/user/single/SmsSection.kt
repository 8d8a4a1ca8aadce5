/*
 * Builds and drives a phone-plus-SMS-code login screen inside a host that supplies the activity,
 * config, account service, coroutine scope, navigator and error and progress display. createView
 * inflates and themes the views and wires every listener, so it must run before restoreState,
 * unregisterEvents or hideIndicator, which use the lateinit fields. Text watchers and the protocol
 * checkbox feed refreshLoginButton, while the send and login buttons pass through
 * requireProtocolAccepted before validating input and launching an account-service call on the
 * host scope. The mode read in restoreState decides whether a successful login exits the host or
 * goes to the navigator, and it is carried along when switching to password login.
 */
package com.solvilix.biz.account.user.single

import tracking.AuthTracker
import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.sensorsdata.analytics.android.autotrack.aop.SensorsDataAutoTrackHelper
import com.solvilix.biz.account.user.ResendCodeTimer
import com.solvilix.biz.account.user.misc.BindErrorMessages
import com.solvilix.biz.account.user.misc.InputStyler
import com.solvilix.biz.account.user.misc.PhoneTextWatcher
import com.solvilix.biz.account.user.misc.ProtocolDialog
import com.solvilix.biz.account.user.sdk.v3bay.UserDetail
import com.solvilix.biz.common.BizActivity
import com.solvilix.biz.common.utils.ViewGroupUtils
import kotlinx.coroutines.launch
import logging.ErrorLogger
import app.res3.ColorRes
import app.res3.DrawableRes2
import app.res3.IdRes2
import app.res3.LayoutIds
import java.util.concurrent.CancellationException

/**
 * 快捷登录 section：手机号 + 短信验证码登录。
 */
internal class SmsSection(private val host: SocialPickerHost) : BindSection {

    /**
     * Inflated layout; createView returns a scroll-view wrapping of it, while hideIndicator
     * detaches this inner view itself.
     */
    private lateinit var root: View
    private lateinit var etPhone: EditText
    private lateinit var etCode: EditText
    private lateinit var btnSend: Button
    private lateinit var btnLogin: Button
    private lateinit var cbProtocol: CheckBox
    /**
     * Countdown tied to the send button; started before each send request and reset when that
     * request fails or the section unregisters.
     */
    private lateinit var timer: ResendCodeTimer
    /**
     * Stays LOGIN until restoreState reads it from the bundle; it is also forwarded to the
     * password step when switching.
     */
    private var loginMode: LoginMode = LoginMode.LOGIN

    private val phone: String?
        get() {
            val text = etPhone.text ?: return null
            val raw = text.toString()
            // Null unless the field holds exactly 13 characters; the separators counted in that
            // length are then stripped, so "138 0013 8000" yields "13800138000", while any other
            // length gives null.
            return if (raw.length != 13) null else raw.replace("\\p{Z}+".toRegex(), "")
        }

    private val code: String?
        get() {
            val text = etCode.text ?: return null
            // Any non-empty text counts; no length or digit check happens here.
            return if (text.toString().isEmpty()) null else text.toString()
        }

    /** 输入齐全时才启用登录按钮；未勾选协议时在 contentDescription 里注明「已停用」。 */
    private fun refreshLoginButton() {
        // Both getters return null on incomplete input, so a 12-character phone field keeps the
        // button disabled even when a code is entered.
        val inputReady = phone != null && code != null
        // 未勾选协议时，登录按钮 contentDescription 声明「已停用」；真正点击时走协议弹窗。
        btnLogin.isEnabled = inputReady
        btnLogin.contentDescription = when {
            inputReady && cbProtocol.isChecked -> "同意协议并登录"
            inputReady -> "同意协议并登录，已停用，先输入手机和验证码并勾选上方协议"
            else -> "同意协议并登录，已停用，先输入手机和验证码并勾选上方协议"
        }
    }

    /**
     * Runs action at once when the box is checked; otherwise action waits for the dialog, and
     * cancelling drops it without running.
     */
    private fun requireProtocolAccepted(action: () -> Unit) {
        if (cbProtocol.isChecked) {
            action.invoke()
            return
        }
        val listener = object : ProtocolDialog.ProtocolDialogListener {
            override fun onCancel() {
                // 取消时不做任何处理。
            }

            override fun onAgree() {
                // Checking the box fires the checkbox listener first, which refreshes the login
                // button and records the click, before action runs.
                cbProtocol.isChecked = true
                action.invoke()
            }
        }
        val accent = host.getLoginConfig().resolvedColor
        // A valid brand color themes the dialog, used for both color arguments; otherwise the
        // default dialog is shown.
        if (isValidColor(accent)) {
            ProtocolDialog.showThemed(host.getActivity(), listener, accent, accent)
        } else {
            ProtocolDialog.show(host.getActivity(), listener)
        }
    }

    override fun createView(parent: ViewGroup): View {
        val activity: BizActivity = host.getActivity()
        root = LayoutInflater.from(activity)
            .inflate(LayoutIds.biz_account_user_activity_bay_login_quick, parent, false)

        // Every view is looked up before the tinting and listener wiring below, since those touch
        // the lateinit fields.
        etPhone = root.findViewById(IdRes2.et_phone_number)
        etCode = root.findViewById(IdRes2.et_sms_code)
        btnSend = root.findViewById(IdRes2.btn_send_sms_code)
        btnLogin = root.findViewById(IdRes2.btn_sms_login)
        cbProtocol = root.findViewById(IdRes2.cb_protocol_1)
        cbProtocol.setButtonDrawable(DrawableRes2.biz_account_user_icon_checkbox)

        // 品牌色着色：获取验证码 / 登录按钮、输入框、勾选框。
        val accent = host.getLoginConfig().resolvedColor
        btnSend.applyButtonTheme(accent)
        btnLogin.applyStateTint(accent)
        etPhone.applyEditTextTint(accent)
        etCode.applyEditTextTint(accent)
        cbProtocol.applyCheckBoxTint(accent)

        // 协议区文案按品牌色着色。
        InputStyler.styleProtocolText(
            activity,
            root.findViewById<TextView>(IdRes2.tv_protocol_1),
            accent
        )

        // 右侧清除手机号 / 验证码的图标，每个输入框各取一份 drawable。
        val deleteIcon = DrawableRes2.biz_account_user_icon_bay_signup_delete
        InputStyler.attachClearIcon(etPhone, ContextCompat.getDrawable(activity, deleteIcon))
        InputStyler.attachClearIcon(etCode, ContextCompat.getDrawable(activity, deleteIcon))

        // 输入框没有 label，为 TalkBack 提供可读文案。
        etPhone.accessibilityDelegate = createLabelDelegate("输入中国大陆手机号")
        etCode.accessibilityDelegate = createLabelDelegate("输入6位验证码")

        // 登录按钮 contentDescription 初始值反映当前禁用原因（refreshLoginButton 会动态覆盖）。
        btnLogin.contentDescription = "同意协议并登录，已停用，先输入手机和验证码并勾选上方协议"

        etPhone.addTextChangedListener(PhoneTextWatcher(etPhone))
        // One watcher instance serves both fields, so editing either re-evaluates the login
        // button.
        val watcher = object : SimpleTextWatcher() {
            override fun afterTextChanged(editable: Editable?) {
                refreshLoginButton()
            }
        }
        etPhone.addTextChangedListener(watcher)
        etCode.addTextChangedListener(watcher)

        cbProtocol.setOnCheckedChangeListener { cb, _ ->
            refreshLoginButton()
            SensorsDataAutoTrackHelper.trackViewOnClick(cb)
        }

        // 品牌色无效时回落默认按钮色。
        val timerBg = if (isValidColor(accent)) accent
        else ContextCompat.getColor(
            activity,
            ColorRes.color_base_button_normal,
        )
        // 60 秒倒计时，每秒刷新一次。
        timer = ResendCodeTimer(60000L, 1000L, btnSend, activity, timerBg)

        // The timer is created above before this listener can fire, so performSendCode can start
        // it.
        btnSend.setOnClickListener {
            performSendCode()
            SensorsDataAutoTrackHelper.trackViewOnClick(it)
        }
        btnLogin.setOnClickListener {
            performLogin()
            SensorsDataAutoTrackHelper.trackViewOnClick(it)
        }

        // 按配置显示切换到密码登录的入口。
        val switchLogin = root.findViewById<View>(IdRes2.tv_switch_login)
        // Reads the config again; GONE hides the entry without keeping its space.
        switchLogin.visibility = if (host.getLoginConfig().isPasswordEnabled) View.VISIBLE else View.GONE
        switchLogin.setOnClickListener {
            // Replaces this step instead of stacking it, passing the current mode in a bundle.
            host.getLoginNavigator().navigateTo(
                LoginStep.PASSWORD, modeToBundle(loginMode),
                addToBackStack = false
            )
            SensorsDataAutoTrackHelper.trackViewOnClick(it)
        }

        return root.wrapInScrollView()
    }

    /** 读取登录模式；登录模式下上报开始，并刷新登录按钮。 */
    override fun restoreState(bundle: Bundle?) {
        // getLoginMode derives the mode from the bundle; the refresh afterwards reflects any input
        // already present.
        loginMode = getLoginMode(bundle)
        if (loginMode == LoginMode.LOGIN) {
            AuthTracker.trackLoginShow("verification_code")
        }
        refreshLoginButton()
    }

    /** 重置倒计时和发送按钮，清空输入。 */
    override fun unregisterEvents() {
        // Needs createView to have run, since timer, btnSend and the inputs are lateinit; clearing
        // the inputs also fires the watchers, which disables the login button again.
        timer.reset()
        btnSend.text = "获取验证码"
        btnSend.isEnabled = true
        etPhone.text?.clear()
        etCode.text?.clear()
    }

    /** 销毁时取消倒计时。 */
    override fun onDestroy() {
        // Guarded because onDestroy can arrive without createView having set the timer.
        if (this::timer.isInitialized) timer.cancel()
    }

    override fun hideIndicator() {
        // Removes the inner inflated view, not the scroll wrapper returned by createView.
        ViewGroupUtils.removeFromParent(root)
    }

    /** 校验手机号后开始倒计时并请求发送验证码。 */
    private fun performSendCode() {
        requireProtocolAccepted {
            val phoneValue = phone
            // phone is null for any length other than 13, so this catches both an empty and a
            // partly typed number.
            if (phoneValue.isNullOrEmpty()) {
                host.showError("请输入11位的手机号码哦！")
                return@requireProtocolAccepted
            }
            // The countdown starts before the request completes; a failure resets it so the user
            // can request again at once.
            timer.start()
            host.getCoroutineScope().launch {
                try {
                    host.getAccountService().sendSmsCode(phoneValue)
                } catch (e: Throwable) {
                    // Cancellation is rethrown so the scope can cancel the coroutine; only real
                    // failures are logged and shown.
                    if (e is CancellationException) throw e
                    ErrorLogger.log("LoginError", "LOGIN_ERROR_SEND_SMS_FAIL")
                    timer.reset()
                    host.showError(getErrorMessage(e))
                }
            }
        }
    }

    /** 手机号 + 验证码登录；成功后交给导航处理。 */
    private fun performLogin() {
        requireProtocolAccepted {
            val phoneValue = phone
            if (phoneValue.isNullOrEmpty()) {
                host.showError("请输入11位的手机号码哦！")
                return@requireProtocolAccepted
            }
            val codeValue = code
            if (codeValue.isNullOrEmpty()) {
                host.showError("请输入验证码哦！")
                return@requireProtocolAccepted
            }
            // Progress shows before the request; every failure path calls resetPage before
            // showing the error.
            host.showProgress()
            host.getCoroutineScope().launch {
                try {
                    // The two calls run in sequence; if either throws, the catch resets the page,
                    // so a failing getUserDetail also counts as a failed login.
                    val user = host.getAccountService().loginBySmsAndSync(phoneValue, codeValue)
                    val userDetail = host.getAccountService().getUserDetail()
                    host.resetPage()
                    // In BIND_EXISTING mode the host simply exits; other modes record success and
                    // pass the user, whether a phone social is linked, and the constant 2 to the
                    // navigator.
                    if (loginMode == LoginMode.BIND_EXISTING) {
                        host.onExit()
                    } else {
                        AuthTracker.trackLoginSuccess("verification_code")
                        host.getLoginNavigator().onLoginSuccess(
                            user,
                            hasPhoneSocial(userDetail),
                            2
                        )
                    }
                } catch (e: Throwable) {
                    if (e is CancellationException) throw e
                    ErrorLogger.log("LoginError", "LOGIN_ERROR_PHONE_LOGIN_FAIL")
                    host.resetPage()
                    host.showError(getErrorMessage(e))
                }
            }
        }
    }

    private fun hasPhoneSocial(userDetail: UserDetail): Boolean {
        // A null socials list means no phone link; TextUtils.equals also accepts a null
        // providerName.
        val socials = userDetail.socials ?: return false
        return socials.any { TextUtils.equals(it.providerName, "phone") }
    }

    private fun getErrorMessage(e: Throwable): String {
        // LoginHttpException is unwrapped to its resp for the message lookup; any other throwable
        // is passed as it is.
        val resp = if (e is LoginHttpException) {
            e.resp
        } else {
            e
        }
        return BindErrorMessages.messageOf(resp)
    }

    private companion object
}
