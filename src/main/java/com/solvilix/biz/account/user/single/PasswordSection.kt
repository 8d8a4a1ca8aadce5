/*
 * Drives a password login form. createView inflates and themes the layout and wires its listeners.
 * Each text change re-evaluates whether the login button is enabled, and leaving the account field
 * asks the account service whether a second-factor code is needed. A login tap passes the protocol
 * gate, validates input, then on the host's coroutine scope logs in and loads user details before
 * exiting or handing off to the navigator. The view fields are lateinit, so createView must run
 * before restoreState, unregisterEvents or any listener.
 */
package com.solvilix.biz.account.user.single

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
import com.solvilix.biz.account.user.misc.BindErrorMessages
import com.solvilix.biz.account.user.misc.InputStyler
import com.solvilix.biz.account.user.misc.ProtocolDialog
import com.solvilix.biz.account.user.sdk.v3bay.UserDetail
import com.solvilix.biz.web.WebViewIntentBuilder
import com.solvilix.biz.web.handler.DefaultWebViewListener
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch
import logging.ErrorLogger
import app.res3.DrawableRes2
import app.res3.IdRes2
import app.res3.LayoutIds
import tracking.AuthTracker

class PasswordSection(
    private val host: SocialPickerHost
) : BindSection {

    private lateinit var root: View
    private lateinit var etAccount: EditText
    private lateinit var etPassword: EditText
    private lateinit var et2fa: EditText
    private lateinit var layout2fa: View
    private lateinit var btnLogin: Button
    private lateinit var cbProtocol: CheckBox
    /**
     * Written by check2fa and read at submit; a tap made before a pending lookup finishes sees the
     * previous value.
     */
    private var requires2fa = false
    /**
     * Replaced from the bundle in restoreState; after a successful login it decides between
     * exiting and navigating, and it is forwarded when switching to SMS.
     */
    private var loginMode: LoginMode = LoginMode.LOGIN

    override fun restoreState(bundle: Bundle?) {
        // The show event is tracked only in LOGIN mode.
        loginMode = getLoginMode(bundle)
        if (loginMode == LoginMode.LOGIN) {
            AuthTracker.trackLoginShow("password")
        }
        // Syncs the button with any text already present; this reads lateinit views, so it throws
        // if createView has not run yet.
        updateLoginButton()
    }

    override fun unregisterEvents() {
        // Empties the form and forgets the 2FA requirement so a reused view starts fresh; clearing
        // the text fires the watcher, which disables the button again.
        etAccount.text?.clear()
        etPassword.text?.clear()
        et2fa.text?.clear()
        requires2fa = false
        layout2fa.visibility = View.GONE
    }

    override fun hideIndicator() {}

    override fun createView(parent: ViewGroup): View {
        val context = host.getActivity()
        val inflater = LayoutInflater.from(context)
        root = inflater.inflate(
            LayoutIds.biz_account_user_activity_bay_login_account, parent, false
        )

        etAccount = root.findViewById(IdRes2.et_account)
        etPassword = root.findViewById(IdRes2.et_password)
        et2fa = root.findViewById(IdRes2.et_2fa)
        layout2fa = root.findViewById(IdRes2.text_input_layout_2fa)
        btnLogin = root.findViewById(IdRes2.btn_password_login)
        cbProtocol = root.findViewById(IdRes2.cb_protocol_2)
        cbProtocol.setButtonDrawable(DrawableRes2.biz_account_user_icon_checkbox)

        // One resolved color themes the button, all three fields, the checkbox and the protocol
        // text.
        val theme = host.getLoginConfig().resolvedColor
        btnLogin.applyStateTint(theme)
        etAccount.applyEditTextTint(theme)
        etPassword.applyEditTextTint(theme)
        et2fa.applyEditTextTint(theme)
        cbProtocol.applyCheckBoxTint(theme)
        InputStyler.styleProtocolText(context, root.findViewById<TextView>(IdRes2.tv_protocol_2), theme)

        InputStyler.attachClearIcon(
            etAccount,
            ContextCompat.getDrawable(context, DrawableRes2.biz_account_user_icon_bay_signup_delete)
        )
        InputStyler.attachClearIcon(
            etPassword,
            ContextCompat.getDrawable(context, DrawableRes2.biz_account_user_icon_bay_signup_delete)
        )
        etPassword.accessibilityDelegate = createLabelDelegate("")

        // Both fields share this watcher, so the button is enabled only when both are non-empty:
        // account "a" with an empty password keeps it disabled.
        val watcher = object : SimpleTextWatcher() {
            override fun afterTextChanged(s: Editable?) {
                updateLoginButton()
            }
        }
        etAccount.addTextChangedListener(watcher)
        etPassword.addTextChangedListener(watcher)

        // The lookup runs only on blur, not per keystroke, and each blur launches a new request.
        etAccount.setOnFocusChangeListener { _, hasFocus ->
            if (!hasFocus) check2fa(etAccount.text.toString())
        }

        btnLogin.setOnClickListener {
            onPasswordLogin(
                etAccount.text.toString(),
                etPassword.text.toString(),
                et2fa.text.toString()
            )
        }
        root.findViewById<View>(IdRes2.tv_forget_password).setOnClickListener {
            val intent = WebViewIntentBuilder(host.getActivity())
                .setUrl("https://web.example/account/forgot-password?solvilix_immersive_mode=true")
                .setListener(DefaultWebViewListener::class.java).build()
            host.getActivity().startActivity(intent)
        }

        root.findViewById<View>(IdRes2.tv_switch_login_account).apply {
            // The switch link is hidden when the config disables SMS login.
            setVisibility(if (host.getLoginConfig().isSmsEnabled) View.VISIBLE else View.GONE)
            setOnClickListener {
                // Passes the current loginMode so the SMS step keeps the same login or bind
                // behaviour, without adding a back-stack entry.
                host.getLoginNavigator()
                    .navigateTo(LoginStep.SMS, modeToBundle(loginMode), addToBackStack = false)
            }
        }

        // The caller gets the scroll wrapper, while root stays the view used for lookups.
        return root.wrapInScrollView()
    }

    override fun onDestroy() {
        BindPhoneBinder.unbind(this)
    }

    private fun updateLoginButton() {
        val acc = etAccount.text
        val pwd = etPassword.text
        btnLogin.isEnabled = (acc != null) && (pwd != null) && (acc.length > 0) && (pwd.length > 0)
    }

    /**
     * Runs on a coroutine when the account field loses focus. On any failure the 2FA requirement
     * is dropped and the field is hidden and cleared.
     */
    private fun check2fa(account: String) {
        host.getCoroutineScope().launch {
            try {
                val mfal = host.getAccountService().requestMultiFactorAuth(account)
                requires2fa = mfal.require2fa
                layout2fa.visibility = if (requires2fa) View.VISIBLE else View.GONE
                if (!requires2fa) et2fa.setText("")
            } catch (_: Throwable) {
                requires2fa = false
                layout2fa.visibility = View.GONE
                et2fa.setText("")
            }
        }
    }

    private fun onPasswordLogin(account: String, password: String, code: String) {
        // Validation runs inside the gate, so agreeing in the dialog still checks the values
        // captured when the button was tapped.
        runIfProtocolChecked() {
            when {
                TextUtils.isEmpty(account) -> {
                    host.showError("请输入用户名")
                    return@runIfProtocolChecked
                }
                TextUtils.isEmpty(password) -> {
                    host.showError("请输入密码")
                    return@runIfProtocolChecked
                }
                // A code is demanded only when the latest 2FA lookup reported it as required.
                requires2fa && TextUtils.isEmpty(code) -> {
                    host.showError("请输入两步验证码")
                    return@runIfProtocolChecked
                }
            }
            // The host shows progress before the request starts, and both outcomes call resetPage
            // afterwards.
            host.showProgress()
            host.getCoroutineScope().launch {
                try {
                    val login = host.getAccountService().loginByPassword(account, password, code)
                    // User details are fetched only after the password login succeeds; a failure
                    // in either call lands in the catch block.
                    val userDetail = host.getAccountService().getUserDetail()
                    host.resetPage()
                    // Bind mode leaves right after the reset, with no success tracking and no
                    // navigation.
                    if (loginMode === LoginMode.BIND_EXISTING) {
                        host.onExit()
                        return@launch
                    }
                    AuthTracker.trackLoginSuccess("password")
                    // hasPhoneSocial tells the navigator whether the account already has a phone
                    // social entry.
                    host.getLoginNavigator().onLoginSuccess(login, userDetail.hasPhoneSocial(), 5)
                } catch (e: Throwable) {
                    // Cancellation is rethrown so that a cancelled scope is not logged or shown as
                    // a login error.
                    if (e is CancellationException) throw e
                    ErrorLogger.log("LoginError", "LOGIN_ERROR_PASSWORD_LOGIN_FAIL")
                    host.resetPage()
                    host.showError(e.toErrorMessage())
                }
            }
        }
    }

    private fun runIfProtocolChecked(action: () -> Unit) {
        if (cbProtocol.isChecked) {
            action()
            return
        }
        // Cancelling does nothing: the checkbox stays unchecked and the pending action is dropped.
        val listener: ProtocolDialog.ProtocolDialogListener = object : ProtocolDialog.ProtocolDialogListener {
            override fun onCancel() {}
            override fun onAgree() {
                // Checking the box first means later taps run the action without showing the
                // dialog.
                cbProtocol.isChecked = true
                action()
            }
        }
        val theme = host.getLoginConfig().resolvedColor
        // The themed dialog is used only when the resolved color passes isValidColor; otherwise
        // the plain dialog is shown.
        if (isValidColor(theme)) {
            ProtocolDialog.showThemed(host.getActivity(), listener, theme, theme)
        } else {
            ProtocolDialog.show(host.getActivity(), listener)
        }
    }

    private fun UserDetail.hasPhoneSocial() =
        socials?.any { TextUtils.equals(it.providerName, "phone") } == true

    private fun Throwable.toErrorMessage(): String {
        // A LoginHttpException is unwrapped to its resp, so the message comes from that value; any
        // other error is passed as is.
        val resp = if (this is LoginHttpException) this.resp else this
        return BindErrorMessages.messageOf(resp)
    }
}
