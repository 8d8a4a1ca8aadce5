/*
 * Builds the first login screen for a SocialPickerHost and handles the login entries it offers.
 * createView inflates the layout, shows each entry according to LoginConfig flags and installed
 * apps, then sets up the protocol checkbox, background, slogan and last-login label. WeChat, QQ,
 * Weibo and SMS entries go through checkProtocolThen, so they run at once when the box is checked
 * and otherwise only after the user agrees in ProtocolDialog. loginWithJVerify runs account
 * registration in the host's coroutine scope and maps failures to blocked or retryable indicator
 * states. The lifecycle overrides only forward pause, resume and release to the optional
 * background MediaPlayer.
 */
package com.solvilix.biz.account.user.single

import android.graphics.drawable.Drawable
import android.graphics.drawable.LayerDrawable
import android.os.Bundle
import android.text.TextUtils
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.res.ResourcesCompat
import androidx.core.graphics.drawable.DrawableCompat
import clicks.SafeClickListener
import com.bumptech.glide.Glide
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.sensorsdata.analytics.android.autotrack.aop.SensorsDataAutoTrackHelper
import com.solvilix.biz.account.user.data.api.JVerifyAccountRequest
import com.solvilix.biz.account.user.misc.BindErrorMessages
import com.solvilix.biz.account.user.misc.InputStyler
import com.solvilix.biz.account.user.misc.LoginTracker
import com.solvilix.biz.account.user.misc.ProtocolDialog
import com.solvilix.biz.account.user.sdk.login.LoginConfig
import com.solvilix.biz.account.user.sdk.third.ThirdPartyLoginService
import com.solvilix.biz.common.glide.GlideHelper
import com.solvilix.core.screen.ScreenMetrics
import com.solvilix.tools.media.MediaPlayer
import com.solvilix.tools.media.widget.video.VideoView
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch
import loading.LoadingIndicator
import logging.ErrorLogger
import mc.MediaItemInfo
import statusbar.StatusBar
import statusbar.StatusBarV2
import res.R
import tracking.AuthTracker

/**
 * Home section of the login screen: quick login, WeChat, QQ, Weibo and password login buttons,
 * protocol agreement, background video or image, slogan and last-login badge.
 */
class HomeSection(private val host: SocialPickerHost) : BindSection {

    /**
     * pendingLogin lives in the companion, so every HomeSection instance shares it and it outlives
     * any one view; startQuickLogin, fallbackToPasswordLogin and resumePendingLogin all clear it.
     */
    companion object {
        private var pendingLogin = false

        /**
         * Set from outside; resumePendingLogin reads it and, when true, clears it and opens the
         * SMS or password step.
         */
        fun setPendingLogin(value: Boolean) {
            pendingLogin = value
        }

        fun handleJVerifyRequest(request: JVerifyAccountRequest?) {
        }
    }

    /**
     * A getter, not a stored value: each read asks the host again, so a config changed in the host
     * is seen at the next read.
     */
    private val loginConfig get() = host.getLoginConfig()

    /**
     * root, cbProtocol and indicator are assigned in createView; any method that uses them before
     * createView throws UninitializedPropertyAccessException.
     */
    private lateinit var root: View
    private lateinit var cbProtocol: ImageView
    /**
     * Non-null only while a background video is set up; loadBackground releases any earlier player
     * before making a new one, and onDestroy releases and clears it.
     */
    private var mediaPlayer: MediaPlayer? = null
    /**
     * Mirrors the icon in cbProtocol; change it only through setProtocolChecked so the two stay in
     * step.
     */
    private var protocolChecked = false
    private lateinit var indicator: LoadingIndicator

    override fun createView(parent: ViewGroup): View {
        val context = host.getActivity()
        root = LayoutInflater.from(context).inflate(R.layout.biz_account_user_activity_login_main, parent, false)

        // Created once per view and reused later by loginWithJVerify for its loading, blocked and
        // retry states.
        indicator = LoadingIndicator.with(context)

        AuthTracker.trackPage("home")

        // --- Quick login button ---
        val btnQuickLogin = root.findViewById<View>(R.id.quick_login)
        btnQuickLogin.applyBackgroundTint(loginConfig.defaultColor)

        // isOneClickEnabled wins over isSmsEnabled. The button is hidden only when neither is set.
        when {
            loginConfig.isOneClickEnabled -> {
                // Unlike the other entries, one-click login is not wrapped in checkProtocolThen.
                btnQuickLogin.setOnClickListener(createClickListener { startQuickLogin() })
            }
            loginConfig.isSmsEnabled -> {
                btnQuickLogin.setOnClickListener(createClickListener {
                    checkProtocolThen { openLoginStep() }
                })
            }
            else -> {
                btnQuickLogin.visibility = View.GONE
            }
        }

        // --- WeChat login button ---
        val wechatContainer = root.findViewById<View>(R.id.layout_wechat_container)
        // WeChat is offered only when isWechatEnabled is set and WeChat is installed.
        if (loginConfig.isWechatEnabled && InputStyler.isWechatInstalled(context)) {
            wechatContainer.setOnClickListener(createClickListener {
                // Records login type 1, which highlightLastLogin later maps to the WeChat
                // last-login label, and moves the host to page index 1.
                checkProtocolThen { trackLoginAttempt(1, "wechat", 1) }
            })
        } else {
            wechatContainer.visibility = View.GONE
        }

        // Runs after WeChat visibility is decided; it can move the WeChat entry ahead of the quick
        // login button but changes nothing else.
        reorderLoginViews(btnQuickLogin, wechatContainer)

        // --- QQ login button ---
        val qqContainer = root.findViewById<View>(R.id.qq_login_channel_container)
        // Either QQ or TIM being installed is enough to show the QQ entry.
        if (loginConfig.isQqEnabled && (InputStyler.isQqInstalled(context) || InputStyler.isTimInstalled(context))) {
            root.findViewById<View>(R.id.btn_qq_login).setOnClickListener(createClickListener {
                checkProtocolThen { trackLoginAttempt(3, "qq", 3) }
            })
        } else {
            qqContainer.visibility = View.GONE
        }

        // --- Other login (weibo, password) ---
        val otherContainer = root.findViewById<View>(R.id.other_login_channel_container)
        // The entry stays visible when at least one of the two sheet options is enabled; the sheet
        // itself hides the disabled one.
        if (loginConfig.isWeiboEnabled || loginConfig.isPasswordEnabled) {
            root.findViewById<View>(R.id.btn_other_login).setOnClickListener(createClickListener {
                showOtherLoginDialog()
            })
        } else {
            otherContainer.visibility = View.GONE
        }

        // --- Protocol checkbox ---
        cbProtocol = root.findViewById(R.id.cb_protocol)
        // This plain listener toggles the state directly rather than through
        // CallbackClickListener, and reports the click to SensorsDataAutoTrackHelper itself.
        cbProtocol.setOnClickListener { v ->
            setProtocolChecked(!protocolChecked)
            SensorsDataAutoTrackHelper.trackViewOnClick(v)
        }
        // Each new view starts unchecked, whatever protocolChecked held before; the call also sets
        // the first icon.
        setProtocolChecked(false)
        InputStyler.styleProtocolText(context, root.findViewById(R.id.tv_protocol), loginConfig.resolvedColor)
        val protocolTv = root.findViewById<TextView>(R.id.tv_protocol)
        // Overrides the text size after styling: textsize14 when ScreenMetrics reports a width of
        // at least 720, textsize12 otherwise.
        protocolTv.setTextSize(
            TypedValue.COMPLEX_UNIT_PX,
            context.resources.getDimensionPixelSize(
                if (ScreenMetrics.isWidthAtLeast(context, 720)) R.dimen.textsize14 else R.dimen.textsize12
            ).toFloat(),
        )

        // All three read root, so they run only after it and the entries above are set up.
        loadBackground()
        inflateSlogan()
        highlightLastLogin()

        return root
    }

    override fun onDestroy() {
        mediaPlayer?.release()
        // Nulling after release keeps later onResume or onPause calls from reaching a released
        // player.
        mediaPlayer = null
    }

    override fun onResume() {
        mediaPlayer?.resume()
    }

    override fun onPause() {
        mediaPlayer?.pause()
    }

    override fun hideIndicator() {
        mediaPlayer?.pause()
    }

    override fun restoreState(savedState: Bundle?) {
        mediaPlayer?.resume()
    }

    /**
     * Callers pass (1, wechat, 1), (3, qq, 3) and (2, weibo, 4), so for Weibo the page index and
     * the recorded login type differ.
     */
    private fun trackLoginAttempt(pageIndex: Int, platform: String, loginType: Int) {
        LoginTracker.recordLoginType(loginType)
        AuthTracker.trackLoginMethod(platform)
        host.setPageIndex(pageIndex)
    }

    private fun fallbackToPasswordLogin() {
        // The flag is cleared before navigating, so a later resumePendingLogin does not open the
        // same step once more.
        pendingLogin = false
        openLoginStep()
    }

    private fun openLoginStep() {
        // isSmsEnabled selects SMS login; otherwise password login is used.
        if (loginConfig.isSmsEnabled) {
            host.getLoginNavigator().navigateTo(LoginStep.SMS, modeToBundle(LoginMode.LOGIN))
        } else {
            host.getLoginNavigator().navigateTo(LoginStep.PASSWORD, modeToBundle(LoginMode.LOGIN))
        }
    }

    private fun loadBackground() {
        val context = host.getActivity()
        // A non-empty title is used as the video URL; the video wins, and the image is tried only
        // when title is empty.
        val hasVideo = !TextUtils.isEmpty(loginConfig.title)
        if (hasVideo) {
            val videoView = root.findViewById<VideoView>(R.id.bgVideo)
            videoView.visibility = View.VISIBLE
            root.findViewById<View>(R.id.bgVideoOverlay).visibility = View.VISIBLE
            // Releasing the earlier player first keeps a single player per section if
            // loadBackground runs again.
            mediaPlayer?.release()
            val player = MediaPlayer(context)
            player.attachView(videoView)
            // REPEAT_MODE_ONE loops the single item so the background keeps playing.
            player.setRepeatMode(MediaPlayer.RepeatMode.REPEAT_MODE_ONE)
            player.play(MediaItemInfo.Builder().url(loginConfig.title).build())
            mediaPlayer = player
        } else if (loginConfig.backgroundRes != -1 && loginConfig.backgroundRes != 0) {
            val bgImage = root.findViewById<ImageView>(R.id.bgImage)
            bgImage.visibility = View.VISIBLE
            GlideHelper.wrap(Glide.with(context)).load(loginConfig.backgroundRes).into(bgImage).start()
        }
    }

    private fun highlightLastLogin() {
        // Stored types 1, 2 and 3 map to the WeChat, quick login and QQ labels; types 4 and 5,
        // recorded for Weibo and password, fall to -1 and show no label.
        val lastLoginView = when (LoginTracker.getLastLoginType(host.getActivity())) {
            1 -> R.id.wx_login_last_login_label
            2 -> R.id.quick_login_last_login_label
            3 -> R.id.qq_login_last_login_label
            else -> -1
        }
        if (lastLoginView != -1) {
            root.findViewById<View>(lastLoginView).visibility = View.VISIBLE
        }
    }

    private fun inflateSlogan() {
        // Uses the same -1 or 0 rule as the background; attachToRoot true adds the slogan straight
        // into the container.
        if (loginConfig.layoutRes != -1 && loginConfig.layoutRes != 0) {
            val container = root.findViewById<ViewGroup>(R.id.slogan_container)
            LayoutInflater.from(host.getActivity()).inflate(loginConfig.layoutRes, container, true)
        }
    }

    // ---- J-Verify one-click login ----

    private fun startQuickLogin() {
        // Cleared here so resumePendingLogin does nothing until setPendingLogin(true) is called
        // again.
        pendingLogin = false
        LoginTracker.recordLoginType(2)
        AuthTracker.trackLoginMethod("quick_login")
        // The host shows progress before the provider lookup, so every branch below runs after it.
        host.showProgress()

        // SHANYAN_ONLY skips the provider lookup and goes straight to the same dialog a SHANYAN
        // result would pick.
        if (loginConfig.oneStepMode == LoginConfig.OneStepMode.SHANYAN_ONLY) {
            showChangePhoneDialog()
            return
        }

        // The callback picks the flow; any result other than the two named providers resets the
        // host page, logs the error and falls back to SMS or password through
        // fallbackToPasswordLogin.
        ThirdPartyLoginService.getInstance().fetchProvider(host.getActivity()) { provider ->
            when (provider) {
                ThirdPartyLoginService.OneClickProvider.FLY_VERIFY -> startFlyVerifyLogin()
                ThirdPartyLoginService.OneClickProvider.SHANYAN -> showChangePhoneDialog()
                else -> {
                    host.resetPage()
                    ErrorLogger.log("LoginError", "LOGIN_ERROR_LOGIN_J_VERIFY_NOT_ENABLE")
                    fallbackToPasswordLogin()
                }
            }
        }
    }

    private fun startFlyVerifyLogin() {
        val flyProvider = ThirdPartyLoginService.getInstance().flyVerifyProvider
        flyProvider.apply(host.getActivity(), object : StatusBar.StatusBarConfig {})
    }

    private fun showChangePhoneDialog() {
        val shanyanProvider = ThirdPartyLoginService.getInstance().shanyanProvider
        shanyanProvider.applyWithText(host.getActivity(), "更换手机号 >", object : StatusBarV2.StatusBarV2Config {})
    }

    fun resumePendingLogin() {
        if (pendingLogin) {
            pendingLogin = false
            // The flag is cleared before the activity check, so a pending login on a finishing
            // activity is dropped rather than kept.
            if (host.getActivity().isDestroyed || host.getActivity().isFinishing) return
            openLoginStep()
        }
    }

    fun loginWithJVerify(request: JVerifyAccountRequest?, trackName: String) {
        // Returns before any logout or loading state when the activity is going away.
        if (host.getActivity().isDestroyed || host.getActivity().isFinishing) return

        // Logout runs before the request is sent, and nothing below restores the earlier session
        // when registration fails.
        host.getAccountService().logout()
        indicator.showLoading()

        host.getCoroutineScope().launch {
            try {
                val user = host.getAccountService().registerByVerify(request)
                AuthTracker.trackLoginSuccess(trackName)
                // The 2 passed here is the same value startQuickLogin records as the login type.
                host.getLoginNavigator().onLoginSuccess(user, true, 2)
            } catch (httpEx: LoginHttpException) {
                AuthTracker.getInstance().logFailure(host.getActivity(), trackName, httpEx.code.toString(), BindErrorMessages.messageOf(httpEx.resp))
                // 410 and 451 both show the blocked state with no retry listener; any other code,
                // for example 500, installs JVerifyLoginAction with the same request and trackName
                // as the retry listener and hides the indicator.
                when (httpEx.code) {
                    410 -> {
                        ErrorLogger.log("LoginError", "LOGIN_ERROR_CREATE_ACCOUNT_FOR_J_ACCOUNT_REMOVED")
                        indicator.showBlocked()
                        host.showError(BindErrorMessages.messageOf(httpEx.resp))
                    }
                    451 -> {
                        ErrorLogger.log("LoginError", "LOGIN_ERROR_CREATE_ACCOUNT_FOR_J_BLOCKED")
                        indicator.showBlocked()
                        host.showError(BindErrorMessages.messageOf(httpEx.resp))
                    }
                    else -> {
                        ErrorLogger.log("LoginError", "LOGIN_ERROR_CREATE_ACCOUNT_FOR_J_OTHER_HTTP_ERROR")
                        indicator.setOnRetryListener(JVerifyLoginAction(this@HomeSection, request, trackName))
                        indicator.hide()
                        host.showError(BindErrorMessages.messageOf(httpEx.resp))
                    }
                }
            } catch (cancel: CancellationException) {
                // Rethrown so that coroutine cancellation is not logged and shown as a login
                // failure by the Throwable branch below.
                throw cancel
            } catch (error: Throwable) {
                AuthTracker.getInstance().logFailure(host.getActivity(), trackName, null, BindErrorMessages.messageOf(error))
                ErrorLogger.log("LoginError", "LOGIN_ERROR_CREATE_ACCOUNT_FOR_J_OTHER_ERROR")
                // Non-HTTP errors install JVerifyLoginAltAction rather than JVerifyLoginAction,
                // with the same request and trackName.
                indicator.setOnRetryListener(JVerifyLoginAltAction(this@HomeSection, request, trackName))
                indicator.hide()
                host.showError(BindErrorMessages.messageOf(error))
            }
        }
    }

    // ---- Other login sheet ----

    private fun showOtherLoginDialog() {
        val context = host.getActivity()
        // A new dialog is built on each tap; none is kept in a field.
        val dialog = BottomSheetDialog(context, R.style.biz_account_user_BottomSheetDialog)
        dialog.setContentView(R.layout.biz_account_user_dialog_other_login)

        dialog.findViewById<View>(R.id.iv_other_login_weibo)?.let { view ->
            view.visibility = if (loginConfig.isWeiboEnabled) View.VISIBLE else View.GONE
            view.setOnClickListener {
                // dismiss runs right after checkProtocolThen, so with the box unchecked the sheet
                // closes while the agreement dialog is open, and the Weibo attempt runs only on
                // agree.
                checkProtocolThen { trackLoginAttempt(2, "weibo", 4) }
                dialog.dismiss()
                SensorsDataAutoTrackHelper.trackViewOnClick(it)
            }
        }

        dialog.findViewById<View>(R.id.iv_other_login_bay)?.let { view ->
            view.visibility = if (loginConfig.isPasswordEnabled) View.VISIBLE else View.GONE
            // Password login here goes straight to the PASSWORD step without checkProtocolThen,
            // and records login type 5.
            view.setOnClickListener {
                LoginTracker.recordLoginType(5)
                AuthTracker.trackLoginMethod("password")
                host.getLoginNavigator().navigateTo(LoginStep.PASSWORD, modeToBundle(LoginMode.LOGIN))
                dialog.dismiss()
                SensorsDataAutoTrackHelper.trackViewOnClick(it)
            }
        }

        // Expanded before show so the whole sheet opens at full height.
        dialog.getBehavior().setState(BottomSheetBehavior.STATE_EXPANDED)
        dialog.show()
    }

    // ---- Protocol ----

    private fun checkProtocolThen(action: () -> Unit) {
        if (protocolChecked) {
            action.invoke()
            return
        }
        // On agree the box is checked first, so later taps take the direct path; cancel leaves it
        // unchecked and drops the action.
        val listener = object : ProtocolDialog.ProtocolDialogListener {
            override fun onAgree() {
                setProtocolChecked(true)
                action.invoke()
            }
            override fun onCancel() {}
        }
        val colorInt = loginConfig.defaultColor
        // isValidColor picks the themed or default dialog; the themed one gets the same color for
        // both color arguments.
        if (isValidColor(colorInt)) {
            ProtocolDialog.showThemed(host.getActivity(), listener, colorInt, colorInt)
        } else {
            ProtocolDialog.show(host.getActivity(), listener)
        }
    }

    private fun setProtocolChecked(checked: Boolean) {
        protocolChecked = checked
        // Only the checked state uses the tinted icon; the unchecked state always uses the stock
        // drawable.
        if (checked && isValidColor(loginConfig.defaultColor)) {
            cbProtocol.setImageDrawable(createProtocolIcon(loginConfig.defaultColor))
        } else {
            cbProtocol.setImageResource(
                if (checked) R.drawable.biz_account_user_icon_login_protocol_checked
                else R.drawable.biz_account_user_icon_login_protocol_unchecked
            )
        }
    }

    private fun createProtocolIcon(color: Int): Drawable {
        val resources = host.getActivity().resources
        val theme = host.getActivity().theme
        // mutate gives this drawable its own state so the tint does not reach other users of the
        // same resource; the !! throws if the resource cannot be loaded.
        val checkboxBg = ResourcesCompat.getDrawable(resources, R.drawable.biz_account_user_login_protocol_check_box, theme)!!.mutate()
        DrawableCompat.setTint(checkboxBg, color)
        val checkMark = ResourcesCompat.getDrawable(resources, R.drawable.biz_account_user_login_protocol_check_mark, theme)!!
        // Layers draw in array order: the tinted box first, the untinted check mark on top.
        return LayerDrawable(arrayOf(checkboxBg, checkMark))
    }

    private fun createClickListener(clickAction: () -> Unit): CallbackClickListener {
        return CallbackClickListener(clickAction)
    }

    private fun reorderLoginViews(quickLoginBtn: View, wechatContainer: View) {
        val primaryOrder = loginConfig.primaryMethods
        // Returns without change when the quick button has no ViewGroup parent or the WeChat entry
        // sits in a different parent.
        val parent = quickLoginBtn.parent as? ViewGroup ?: return
        if (wechatContainer.parent != parent) return
        // indexOf returns -1 for a missing method, so [WECHAT, PHONE] gives 0 < 1 and [PHONE]
        // alone gives -1 < 0; both move WeChat forward, while [PHONE, WECHAT] gives 1 < 0 and
        // leaves the order.
        if (primaryOrder.indexOf(LoginConfig.PrimaryMethod.WECHAT) < primaryOrder.indexOf(LoginConfig.PrimaryMethod.PHONE)) {
            parent.removeView(wechatContainer)
            // The quick button's index is read after removal, so inserting there places WeChat
            // directly before it.
            parent.addView(wechatContainer, parent.indexOfChild(quickLoginBtn))
        }
    }

    /**
     * Adapts a lambda to SafeClickListener; the callback runs only when SafeClickListener calls
     * onSafeClick.
     */
    class CallbackClickListener(private val callback: () -> Unit) : SafeClickListener() {
        override fun onSafeClick(v: View) {
            callback.invoke()
        }
    }
}
