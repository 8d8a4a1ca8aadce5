/*
 * Shows the social-account binding choice screen and passes the bind controller's outcomes on to
 * the host. createView must run before restoreState, because restoreState writes to the hint view
 * that createView sets up. restoreState then registers this section as the controller's callback
 * and, when given a bundle, starts the controller with the saved app name and token. Controller
 * callbacks toggle a lazily created loading indicator, start auth with the stored type, show
 * errors, or navigate to HOME or SMS. The two buttons hand off to the controller's new-user and
 * one-click flows.
 */
package com.solvilix.biz.account.user.single

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import app.res3.IdRes2
import app.res3.LayoutIds
import app.res3.StringIds
import com.solvilix.core.screen.ScreenInflater
import loading.LoadingIndicator
import clicks.SafeClickListener

class SocialPickerSection(private val host: SocialPickerHost) : BindSection, SocialBindController.BindCallback {

    private lateinit var rootView: View
    private lateinit var hintView: TextView
    /**
     * Defaults to 1. restoreState reads it from the bundle with the same default, and setAuthType
     * can replace it.
     */
    private var authType: Int = 1

    // Created on first use; retry asks the bind controller to try again.
    private val indicator: LoadingIndicator by lazy {
        LoadingIndicator.with(host.getActivity()).apply {
            setOnRetryListener { controller.retry() }
        }
    }

    /**
     * Fetched from the host on each access rather than kept in a field.
     */
    private val controller: SocialBindController get() = host.getSocialBindController()

    // True if the activity is destroyed or finishing
    private val isActivityGone: Boolean get()= host.getActivity().isDestroyed || host.getActivity().isFinishing

    /**
     * Types other than 1 to 3 fall back to the generic label 账号, the same label the hint shows
     * before a type is restored.
     */
    private fun getAuthTypeLabel(type: Int): String = when (type) {
        1 -> "微信号"
        2 -> "微博号"
        3 -> "QQ号"
        else -> "账号"
    }

    override fun onAlreadyBound() {
        host.startAuth(authType)
    }

    override fun setLoading(loading: Boolean) {
        // Leaves the indicator alone once the activity is destroyed or finishing.
        if (isActivityGone) return
        if (loading) indicator.showLoading() else indicator.hide()
    }

    override fun onFinish() {
        // Moves to HOME without keeping the current step on the back stack.
        host.getLoginNavigator().navigateTo(LoginStep.HOME, addToBackStack = false)
    }

    override fun onNeedBind() {
        if (isActivityGone) return
        indicator.hide()
    }

    override fun onDismiss() = indicator.hide()

    override fun onError(message: String?) = host.showError(message)

    override fun onSuccess() = host.startAuth(authType)

    override fun onOneClickUnavailable() {
        host.getLoginNavigator().navigateTo(
            LoginStep.SMS,
            modeToBundle(LoginMode.BIND_EXISTING)
        )
    }

    override fun hideIndicator() = indicator.hide()

    override fun createView(parent: ViewGroup): View {
        val ctx = host.getActivity()
        val view = ScreenInflater.inflaterFor(ctx)
            .inflate(LayoutIds.biz_account_user_activity_bay_third_party_bind, parent, false)
        rootView = view

        view.findViewById<View>(IdRes2.toolbar_base).visibility = View.GONE

        hintView = view.findViewById(IdRes2.tv_hint)
        val brandName: String = host.getLoginConfig().footerText

        view.findViewById<TextView>(IdRes2.tv_social_guide_title).text =
            ctx.getString(StringIds.biz_account_user_social_guide_title, brandName)

        // The generic label stays in place until restoreState fills in the label for the saved
        // auth type.
        hintView.text =
            ctx.getString(StringIds.biz_account_user_social_guide_hint, "账号", brandName)

        val iconRes = host.getLoginConfig().iconRes
        // A value of -1 means the config gives no icon, so the layout's default image is kept.
        if (iconRes != -1) {
            view.findViewById<ImageView>(IdRes2.iv_social_guide).setImageResource(iconRes)
        }

        val newUser = view.findViewById<View>(IdRes2.new_user)
        newUser.setOnClickListener(createClickListener { controller.onNewUserClicked() })
        view.findViewById<View>(IdRes2.old_user).setOnClickListener(createClickListener { controller.startOneClickLogin() })

        newUser.applyBackgroundTint(host.getLoginConfig().defaultColor)

        return view
    }

    override fun restoreState(bundle: Bundle?) {
        // Registered on every restore, including when there is no bundle, so controller callbacks
        // reach this instance.
        controller.callback = this
        // Without a bundle the controller is not started, and only the indicator is hidden.
        if (bundle == null) {
            indicator.hide()
            return
        }
        authType = bundle.getInt("social_auth_type", 1)
        // A missing app name or token becomes an empty string before reaching the controller.
        val appName = bundle.getString("social_app_name") ?: ""
        val token = bundle.getString("social_token") ?: ""
        val brandName = host.getLoginConfig().footerText
        hintView.text = host.getActivity().getString(
            StringIds.biz_account_user_social_guide_hint,
            getAuthTypeLabel(authType),
            brandName
        )
        controller.start(appName, token)
    }

    override fun unregisterEvents() = BindPhoneBinder.unbind(this)

    override fun onDestroy() = indicator.hide()

    fun setAuthType(type: Int) {
        authType = type
    }

    // Runs the given action when SafeClickListener accepts a click.
    private class ActionClickListener(private val action: () -> Unit) : SafeClickListener() {
        override fun onSafeClick(view: View) = action.invoke()
    }

    private fun createClickListener(action: () -> Unit): ActionClickListener =
        ActionClickListener(action)
}
