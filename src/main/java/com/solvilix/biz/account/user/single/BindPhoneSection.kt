/*
 * Runs a bind-phone screen: the user enters a phone number and SMS code, sending and binding both
 * wait for protocol agreement, and the network work goes to BindPhoneController, which reports
 * back through the Callback methods implemented here. createView must run first, since it sets up
 * the lateinit views, the resend timer, the loading indicator, the rebind launcher and the
 * controller callback; restoreState then starts the controller. The skip plan reported through
 * onSkipPlan sets initialized and skippable. Those two flags decide whether the back button, the
 * system back press and an abandoned rebind may leave for home.
 */
package com.solvilix.biz.account.user.single

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.annotation.VisibleForTesting
import androidx.core.content.ContextCompat
import app.res3.ColorRes
import app.res3.DrawableRes2
import app.res3.IdRes2
import app.res3.LayoutIds
import com.solvilix.biz.account.user.ResendCodeTimer
import com.solvilix.biz.account.user.misc.InputStyler
import com.solvilix.biz.account.user.misc.PhoneTextWatcher
import com.solvilix.biz.account.user.misc.ProtocolDialog
import com.solvilix.biz.account.user.rebind.RebindConfirmActivity
import tracking.AuthTracker
import loading.LoadingIndicator

/**
 * Shows the bind-phone page. Navigation forward always goes through
 * host.getLoginNavigator().openHome(); rebind confirmation runs in a separate activity whose result
 * comes back through rebindLauncher.
 */
class BindPhoneSection(private val host: SocialPickerHost) :
    BindSection, BindPhoneController.Callback {

    /**
     * Built on first access, which in createView is the setCallback call; the one-click flag is
     * read from the login config once, at construction.
     */
    private val controller by lazy {
        BindPhoneController(
            host.getActivity(),
            host.getCoroutineScope(),
            host.getAccountService(),
            host.getLoginConfig().isOneClickEnabled
        )
    }

    /**
     * Checked by the UI callbacks so that late controller results do not touch views or show
     * messages while the activity is finishing or destroyed.
     */
    private val isActivityFinished: Boolean
        get() = host.getActivity().isDestroyed || host.getActivity().isFinishing

    private var rebindLauncher: ActivityResultLauncher<Intent>? = null

    /**
     * Becomes true only in onSkipPlan; handleRebindResult skips to home on abandonment only after
     * the skip plan has arrived.
     */
    var initialized = false
        private set

    /**
     * Starts true so back navigation works before the controller reports a plan; onSkipPlan
     * overwrites it.
     */
    var skippable = true
        private set

    private lateinit var etPhone: EditText

    private lateinit var etCode: EditText

    private lateinit var timer: ResendCodeTimer

    private lateinit var btnEnter: Button

    private lateinit var btnSkip: View

    private lateinit var btnBack: View

    private lateinit var btnSend: Button

    private lateinit var cbProtocol: CheckBox

    private lateinit var indicator: LoadingIndicator

    private lateinit var root: View

    /**
     * If the checkbox is already ticked, the action runs at once. Otherwise a dialog asks for
     * agreement: agreeing ticks the box and runs the action, and cancelling drops it. The themed
     * dialog is used only when the configured color is valid.
     */
    private fun runIfProtocolAgreed(action: () -> Unit) {
        if (cbProtocol.isChecked) {
            action()
            return
        }
        val listener = object : ProtocolDialog.ProtocolDialogListener {
            override fun onCancel() {}
            override fun onAgree() {
                cbProtocol.isChecked = true
                action()
            }
        }
        val color = host.getLoginConfig().resolvedColor
        if (isValidColor(color)) {
            ProtocolDialog.showThemed(host.getActivity(), listener, color, color)
        } else {
            ProtocolDialog.show(host.getActivity(), listener)
        }
    }

    /**
     * Checks the phone first, then the code, and asks for agreement only after both are present,
     * so the dialog never appears for incomplete input.
     */
    private fun submitBind() {
        val phone = phoneNumberText()
        if (phone.isNullOrEmpty()) {
            host.showError("请输入11位的手机号码哦！")
            return
        }
        val code = codeText()
        if (code.isNullOrEmpty()) {
            host.showError("请输入验证码哦！")
            return
        }
        runIfProtocolAgreed { controller.bindWithSmsCode(phone, code) }
    }

    /**
     * Asks for agreement before checking the phone, the reverse of submitBind. The countdown
     * starts before the request is sent, and onSmsSendFailed resets it.
     */
    private fun requestSmsCode() {
        runIfProtocolAgreed {
            val phone = phoneNumberText()
            if (!phone.isNullOrEmpty()) {
                timer.start()
                controller.sendSms(phone)
            } else {
                host.showError("请输入11位的手机号码哦！")
            }
        }
    }

    /**
     * Accepts only text exactly 13 characters long and then strips Unicode separator runs; for
     * example "138 1234 5678" (13 chars) becomes "13812345678". Any other length returns null,
     * which callers treat as missing.
     */
    private fun phoneNumberText(): String? {
        etPhone.text?.let {
            if (it.length == 13) {
                return it.toString().replace(Regex("\\p{Z}+"), "")
            }
        }
        return null
    }

    /**
     * Maps empty text to null so callers need only one isNullOrEmpty check.
     */
    private fun codeText(): String? {
        etCode.text?.let {
            if (it.isNotEmpty()) {
                return it.toString()
            }
        }
        return null
    }

    override fun createView(parent: ViewGroup): View {
        val activity = host.getActivity()
        root = LayoutInflater.from(activity)
            .inflate(LayoutIds.biz_account_user_activity_bay_bind_phone, parent, false)
        etPhone = root.findViewById(IdRes2.et_phone_number)
        etCode = root.findViewById(IdRes2.et_sms_code)
        btnSend = root.findViewById(IdRes2.btn_send_sms_code)
        btnEnter = root.findViewById(IdRes2.enter)
        btnSkip = root.findViewById(IdRes2.skip)
        btnBack = root.findViewById(IdRes2.back)
        cbProtocol = root.findViewById(IdRes2.cb_protocol)
        cbProtocol.setButtonDrawable(DrawableRes2.biz_account_user_icon_checkbox)

        val themeColor = host.getLoginConfig().resolvedColor
        btnSend.applyButtonTheme(themeColor)
        btnEnter.applyStateTint(themeColor)
        InputStyler.styleProtocolText(activity, root.findViewById(IdRes2.tv_protocol), themeColor)

        val deleteIcon = DrawableRes2.biz_account_user_icon_bay_signup_delete
        InputStyler.attachClearIcon(etPhone, ContextCompat.getDrawable(activity, deleteIcon))
        InputStyler.attachClearIcon(etCode, ContextCompat.getDrawable(activity, deleteIcon))
        etPhone.addTextChangedListener(PhoneTextWatcher(etPhone))
        etPhone.accessibilityDelegate =
            createLabelDelegate("输入中国大陆手机号")
        etCode.accessibilityDelegate =
            createLabelDelegate("输入6位验证码")

        // One watcher on both fields recomputes the enter button's enabled state and accessibility
        // text, using the same 13-character rule as phoneNumberText.
        object : SimpleTextWatcher() {
            override fun afterTextChanged(s: Editable?) {
                val phone = etPhone.text
                val code = etCode.text
                val ready = code != null && phone != null && code.isNotEmpty() && phone.length == 13
                btnEnter.isEnabled = ready
                btnEnter.contentDescription = if (ready) "同意协议并绑定" else "同意协议并绑定，已停用，先输入手机和验证码"
            }
        }.also {
            etPhone.addTextChangedListener(it)
            etCode.addTextChangedListener(it)
        }

        // The countdown styling falls back to the base button color when the configured color is
        // not valid.
        val resolvedColor = if (isValidColor(themeColor)) themeColor
        else ContextCompat.getColor(activity, ColorRes.color_base_button_normal)
        // A 60-second countdown that ticks once per second.
        timer = ResendCodeTimer(60 * 1000L, 1000L, btnSend, activity, resolvedColor)
        indicator = LoadingIndicator.with(activity)
        indicator.setOnRetryListener { controller.retry() }
        btnSend.setOnClickListener { requestSmsCode() }
        btnEnter.setOnClickListener { submitBind() }
        btnSkip.setOnClickListener {
            AuthTracker.trackSkip("verification_code")
            host.getLoginNavigator().openHome()
        }
        // When the plan forbids skipping, this click does nothing.
        btnBack.setOnClickListener {
            if (skippable) {
                host.getLoginNavigator().openHome()
            }
        }
        // Registered directly on the activity's registry under a fixed key, so onDestroy must
        // unregister it.
        rebindLauncher = host.getActivity().activityResultRegistry.register(
            "bind_phone_rebind", ActivityResultContracts.StartActivityForResult()
        ) { handleRebindResult(it.resultCode, it.data) }
        // Set last, because callbacks use the views and the timer assigned above.
        controller.setCallback(this)
        return root
    }

    override fun restoreState(bundle: Bundle?) {
        // The saved bundle is ignored; this only starts the controller.
        controller.start()
    }

    override fun unregisterEvents() {
        BindPhoneBinder.unbind(this)
    }

    /**
     * Returns true even when not skippable, so the back press is consumed and the page stays.
     */
    override fun onBackPressed(): Boolean {
        if (skippable) {
            host.getLoginNavigator().openHome()
        }
        return true
    }

    /**
     * Shows the indicator's error state rather than hiding it, which lets the retry listener reach
     * controller.retry.
     */
    override fun dismissLoading() {
        if (isActivityFinished) return
        indicator.showError()
    }

    override fun setSubmitting(submitting: Boolean) {
        if (isActivityFinished) return
        if (submitting) {
            host.showProgress()
        } else {
            host.resetPage()
        }
    }

    override fun onDestroy() {
        // The timer exists only if createView ran.
        if (::timer.isInitialized) timer.cancel()
        rebindLauncher?.unregister()
        rebindLauncher = null
    }

    override fun onReset() {}

    /**
     * After onDestroy the launcher is null, so no confirmation screen opens.
     */
    override fun onLoginSuccess(params: RebindParams) {
        if (isActivityFinished) return
        rebindLauncher?.launch(
            RebindConfirmActivity.createIntent(
                context = host.getActivity(),
                providerUserId = params.providerUserId,
                nickname = params.nickname,
                avatarUrl = params.avatarUrl,
                checkinDaysNum = params.checkinDaysNum,
                phone = params.phone,
                supportSkip = params.supportSkip,
                trackType = params.trackType
            )
        )
    }

    @VisibleForTesting
    fun handleRebindResult(resultCode: Int, intent: Intent?) {
        // A null intent makes both flags false, which falls through to the no-op branch.
        val success = intent?.getBooleanExtra("rebind_success", false) == true
        val abandoned = intent?.getBooleanExtra("abandoned", false) == true
        // Success wins over abandonment. An abandoned rebind goes home only once a skip plan
        // allows it; otherwise both fields are cleared, and the watcher then disables the enter
        // button.
        when {
            success -> host.getLoginNavigator().openHome()
            abandoned && initialized && skippable -> {
                AuthTracker.trackSkip(intent?.getStringExtra("track_type").orEmpty())
                host.getLoginNavigator().openHome()
            }
            abandoned -> {
                etPhone.setText("")
                etCode.setText("")
            }
            else -> {}
        }
    }

    override fun setLoading(loading: Boolean) {
        if (isActivityFinished) return
        if (loading) indicator.showLoading() else indicator.hide()
    }

    override fun onSmsSendFailed() {
        // Frees the send button so the user can request another code.
        timer.reset()
    }

    override fun onError(s: String?) {
        if (isActivityFinished) return
        host.showError(s)
    }

    override fun onBlocked() {
        host.getLoginNavigator().openHome()
    }

    /**
     * Shows the skip and back buttons only when skipping is allowed.
     */
    override fun onSkipPlan(skip: Boolean) {
        initialized = true
        skippable = skip
        val visibility = if (skip) View.VISIBLE else View.GONE
        btnSkip.visibility = visibility
        btnBack.visibility = visibility
    }

    override fun hideIndicator() {
        timer.cancel()
        indicator.hide()
    }

    override fun onPhoneAlreadyBound() {
        host.getLoginNavigator().openHome()
    }

    override fun onBindSuccess() {
        host.getLoginNavigator().openHome()
    }

    private companion object
}
