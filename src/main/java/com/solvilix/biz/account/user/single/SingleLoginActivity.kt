/*
 * Runs a multi-step login flow in one activity by swapping sections (home, SMS, password, social
 * picker, bind phone) inside a single container through LoginStepManager and LoginNavigator.
 * onCreate builds the repository, the third-party helper and the bind controller, then either
 * restores the saved step and back stack or opens home, and finally prefetches one-click login. A
 * social login goes through ThirdPartyLoginHelper, whose callback sends a success to the social
 * picker step. startAuth then fetches the user detail, reports the channel and moves on to phone
 * binding. Sections reach the activity's coroutine scope and services through the SocialPickerHost
 * getters, and onSaveInstanceState writes all flow state to the Bundle that restoreState reads
 * back.
 */
package com.solvilix.biz.account.user.single

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import com.solvilix.base.http.Model
import com.solvilix.base.http.cookiestore.PersistentCookieStore
import com.solvilix.biz.account.user.http.auth.model.Token
import com.solvilix.biz.account.user.misc.BindErrorMessages
import com.solvilix.biz.account.user.misc.LoginChannel
import com.solvilix.biz.account.user.sdk.login.LoginConfig
import com.solvilix.biz.account.user.sdk.third.ThirdPartyLoginService
import com.solvilix.biz.common.BizActivity
import java.util.concurrent.CancellationException
import logging.ErrorLogger
import loading.LoadingIndicator
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import service.ServiceLocator
import app.account.api.AccountApiImpl
import app.account.api.UserDataSourceImpl
import account.AccountNavigator
import tracking.AuthTracker
import events.RegisterEvent

class SingleLoginActivity : BizActivity(), SocialPickerHost {

    private lateinit var loginApiImpl: AccountUserRepository
    private lateinit var coordinatorImpl: LoginNavigator
    private lateinit var stepController: LoginStepManager
    private lateinit var socialAuthDriver: ThirdPartyLoginHelper
    private lateinit var socialBindControllerImpl: SocialBindController
    private lateinit var loginConfigImpl: LoginConfig
    /**
     * SupervisorJob keeps one failed child coroutine from cancelling the others. Main.immediate
     * runs the code at once when already on the main thread. onDestroy cancels the whole scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    // Auth types: 1 = WeChat, 2 = Weibo, 3 = QQ
    private var socialAuthType: Int = 1

    /**
     * Each section is built lazily on first use through resolveStep or restoreState, and after
     * that the same instance is reused.
     */
    private val homeSection by lazy { HomeSection(this) }
    private val smsSection by lazy { SmsSection(this) }
    private val passwordSection by lazy { PasswordSection(this) }
    private val socialPickerSection by lazy { SocialPickerSection(this) }
    private val bindPhoneSection by lazy { BindPhoneSection(this) }

    override fun getCoroutineScope(): CoroutineScope = scope

    override fun getLoginNavigator(): LoginNavigator = coordinatorImpl

    override fun getAccountService(): AccountUserRepository = loginApiImpl

    override fun getSocialBindController(): SocialBindController = socialBindControllerImpl

    override fun getLoginConfig(): LoginConfig = loginConfigImpl

    override fun getActivity(): BizActivity = this

    private val hostIndicator by lazy { LoadingIndicator.with(this@SingleLoginActivity) }

    override fun resetPage() {
        dismissProgressDialog()
    }

    /**
     * Unknown types fall back to the WeChat name, so a type of 0 gives wechatAppName.
     */
    private fun appNameFor(type: Int): String = when (type) {
        3 -> loginConfigImpl.qqAppName
        1 -> loginConfigImpl.wechatAppName
        2 -> loginConfigImpl.weiboAppName
        else -> loginConfigImpl.wechatAppName
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.biz_account_user_activity_single_login)

        loginConfigImpl = ServiceLocator.getInstance().getService(AccountNavigator::class.java).loginConfig
        val api = AccountApiImpl(this)
        loginApiImpl = AccountUserRepository(api)

        val dataSource = UserDataSourceImpl(this)
        socialAuthDriver = ThirdPartyLoginHelper(dataSource)
        socialBindControllerImpl = SocialBindController(this, scope, loginApiImpl)

        // Only a fresh launch clears the session. A recreated activity keeps it, so the flow
        // restored below can continue where it left off.
        if (savedInstanceState == null) loginApiImpl.logout()

        ThirdPartyLoginService.getInstance().shanyanProvider
            .setColor(loginConfigImpl.defaultColor)
        // The second provider is coloured only when it can be used, which matches
        // startOneClickLogin, where SHANYAN_ONLY prefetches only the first provider.
        if (loginConfigImpl.oneStepMode != LoginConfig.OneStepMode.SHANYAN_ONLY) {
            ThirdPartyLoginService.getInstance().flyVerifyProvider
                .setColor(loginConfigImpl.defaultColor)
        }

        val container = findViewById<ViewGroup>(R.id.single_login_container)
        // The step manager asks resolveStep for the section of each step, and every step change
        // updates the back button, padding and status bar.
        stepController = LoginStepManager(container) { step -> resolveStep(step) }
        stepController.setOnStepChangedListener { updateChrome(it) }
        findViewById<View>(R.id.single_login_back).setOnClickListener {
            onBackPressed()
        }

        // The navigator must exist before restoreState runs, because restoreState calls openHome
        // on it.
        coordinatorImpl = LoginNavigator(this, stepController)

        // restoreState returns false when no valid step was saved, and in that case the flow
        // starts at home.
        val restored = savedInstanceState?.let { restoreState(it) } ?: false
        if (!restored) coordinatorImpl.goHome()

        startOneClickLogin()
    }

    private fun startOneClickLogin() {
        // Prefetching runs only with one-click login on; SHANYAN_ONLY skips the provider lookup.
        if (!loginConfigImpl.isOneClickEnabled) return
        val service = ThirdPartyLoginService.getInstance()
        if (loginConfigImpl.oneStepMode == LoginConfig.OneStepMode.SHANYAN_ONLY) {
            service.shanyanProvider.prefetch()
            return
        }
        // Before one provider is prefetched, the service picks which one to use, and any other
        // result does nothing.
        service.fetchProvider(this) { provider ->
            when (provider) {
                ThirdPartyLoginService.OneClickProvider.SHANYAN ->
                    service.shanyanProvider.prefetch()
                ThirdPartyLoginService.OneClickProvider.FLY_VERIFY ->
                    service.flyVerifyProvider.prefetch()
                else -> Unit
            }
        }
    }

    private fun restoreState(savedInstanceState: Bundle): Boolean {
        if (savedInstanceState.containsKey(STATE_SOCIAL_AUTH_STATE)) {
            // The helper state is restored first, because isWaitingAuth below depends on it.
            socialAuthDriver.updateState(savedInstanceState.getInt(STATE_SOCIAL_AUTH_STATE))
        }
        socialAuthType = savedInstanceState.getInt(STATE_SOCIAL_AUTH_TYPE, socialAuthType)
        if (savedInstanceState.containsKey(STATE_BIND_TOKEN)) {
            socialBindControllerImpl.loginToken = Model.fromJson(
                savedInstanceState.getString(STATE_BIND_TOKEN),
                Token::class.java
            )
            // A restored login token marks the bind controller to bind again instead of reusing an
            // earlier bind.
            socialBindControllerImpl.forceRebind = true
        }
        if (savedInstanceState.containsKey(STATE_BIND_AUTH_TOKEN)) {
            socialBindControllerImpl.authToken = savedInstanceState.getString(STATE_BIND_AUTH_TOKEN)
        }
        if (savedInstanceState.containsKey(STATE_BIND_APP_NAME)) {
            socialBindControllerImpl.appName = savedInstanceState.getString(STATE_BIND_APP_NAME)
            // The picker section gets the restored auth type before it is registered as the bind
            // retry action.
            socialPickerSection.setAuthType(socialAuthType)
            socialBindControllerImpl.setRetryAction(socialPickerSection)
        }
        if (savedInstanceState.containsKey(STATE_PENDING_CHANNEL)) {
            LoginChannel.setPendingChannel(savedInstanceState.getInt(STATE_PENDING_CHANNEL))
        }
        // When the helper was waiting for authorization as the activity was recreated, the login
        // is started again with the restored socialAuthType and a new callback.
        if (socialAuthDriver.isWaitingAuth()) {
            socialAuthDriver.login(socialAuthType, createSocialAuthCallback())
        }

        val stepName = savedInstanceState.getString(STATE_CURRENT_STEP) ?: return false
        // An unknown step name gives null instead of an exception, so a saved name that no longer
        // matches a LoginStep falls back to home.
        val currentStep = runCatching { LoginStep.valueOf(stepName) }.getOrNull() ?: return false
        // Both skip flags must be true to leave binding. For example, skippable=true and
        // initialized=true sends the user home, while initialized=false keeps BIND_PHONE. A
        // missing skip-visible flag counts as true.
        if (currentStep == LoginStep.BIND_PHONE
            && savedInstanceState.getBoolean(STATE_BIND_SKIP_RESOLVED, false)
            && savedInstanceState.getBoolean(STATE_BIND_SKIP_VISIBLE, true)
        ) {
            coordinatorImpl.openHome()
            return true
        }
        // Back-stack names that no longer parse are dropped, and the rest keep their order.
        val backStack = savedInstanceState.getStringArrayList(STATE_BACK_STACK)
            .orEmpty()
            .mapNotNull { runCatching { LoginStep.valueOf(it) }.getOrNull() }
        stepController.restore(backStack, currentStep, savedInstanceState.getBundle(STATE_STEP_ARGS))
        // Only the home section resumes a login that was pending before recreation.
        if (currentStep == LoginStep.HOME) homeSection.resumePendingLogin()
        return true
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The third-party helper gets every result so it can pick up the responses from the auth
        // apps.
        socialAuthDriver.onActivityResult(requestCode, resultCode, data)
    }

    override fun startAuth(authType: Int) {
        // On retry, startAuth is called again with the same authType, so the loading view shows
        // again and the user detail is fetched again.
        hostIndicator.setOnRetryListener { startAuth(authType) }
        hostIndicator.showLoading()
        scope.launch {
            try {
                val me = loginApiImpl.fetchUserDetail()
                hostIndicator.hide()
                RegisterEvent.trackLogin(this@SingleLoginActivity, me)
                AuthTracker.trackLoginSuccess(when (authType) {
                    1 -> "wechat"
                    3 -> "qq"
                    2 -> "weibo"
                    else -> "unknown"
                })
                // The channel codes are not the auth types: Weibo (2) is reported as 4, and an
                // unknown type as 0.
                LoginChannel.report(this@SingleLoginActivity, when (authType) {
                    1 -> 1
                    3 -> 3
                    2 -> 4
                    else -> 0
                })
                coordinatorImpl.navigateTo(LoginStep.BIND_PHONE)
            } catch (t: Throwable) {
                // Cancellation is rethrown so that cancelling the scope in onDestroy ends the
                // coroutine without logging an error or showing one.
                if (t is CancellationException) throw t
                ErrorLogger.log("LoginError", "LOGIN_ERROR_GET_USER_FOR_THIRD_FAIL")
                hostIndicator.showError()
                showError(errorMessage(t))
            }
        }
    }

    @Suppress("DEPRECATION")
    override fun onBackPressed() {
        // The current section gets the back press first, then the login back stack goes back a step;
        // otherwise every activity in the task is finished.
        if (stepController.currentSection?.onBackPressed() == true) return
        if (coordinatorImpl.goBack()) return
        // 调用 finishAffinity() 结束当前任务栈中的所有 Activity
        finishAffinity();
    }

    private fun updateChrome(step: LoginStep) {
        // The back button and top padding are shown only on the SMS, password and social picker
        // steps.
        val showAppBar = step == LoginStep.SMS || step == LoginStep.PASSWORD || step == LoginStep.SOCIAL_PICKER
        findViewById<View>(R.id.single_login_back).visibility = if (showAppBar) View.VISIBLE else View.GONE
        // 56 dp becomes pixels by the screen density, so a density of 3.0 gives 168 px of padding.
        val topPadding = if (showAppBar) (56 * resources.displayMetrics.density).toInt() else 0
        findViewById<View>(R.id.single_login_container).setPadding(0, topPadding, 0, 0)
        if (step == LoginStep.HOME) {
            softBar.setColor(Color.TRANSPARENT).apply()
        } else {
            // Clearing these two flags stops content from being laid out behind the status bar on
            // every step except home.
            window.decorView.systemUiVisibility =
                window.decorView.systemUiVisibility and (View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_STABLE).inv()
            softBar.setColorRes(R.color.color_base_toolbar_bg)
        }
    }

    override fun onResume() {
        super.onResume()
        // The auth timeout is scheduled again on each resume, which covers coming back from a
        // third-party app.
        socialAuthDriver.scheduleTimeout()
        stepController.currentSection?.onResume()
    }

    override fun onPause() {
        // The section pauses before super.onPause, the reverse of the order in onResume.
        stepController.currentSection?.onPause()
        super.onPause()
    }

    override fun onStop() {
        // The helper is marked ready before the activity stops, while it is still in the
        // foreground.
        socialAuthDriver.markReady()
        super.onStop()
    }

    override fun onDestroy() {
        socialAuthDriver.cancelTimeout()
        // Checked because onCreate may have stopped before the step controller was assigned.
        if (::stepController.isInitialized) stepController.destroy()
        scope.cancel()
        super.onDestroy()
    }

    override fun setPageIndex(index: Int) {
        // socialAuthType is stored before the launch so that onSaveInstanceState and restoreState
        // use the same type if the activity is recreated during authorization.
        socialAuthType = index
        socialAuthDriver.loginAndLaunch(index, createSocialAuthCallback())
    }

    override fun showProgress() {
        showProgressDialog()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putInt(STATE_SOCIAL_AUTH_STATE, socialAuthDriver.state)
        outState.putInt(STATE_SOCIAL_AUTH_TYPE, socialAuthType)
        // The token is saved as JSON, and restoreState reads it back with Model.fromJson as a
        // Token.
        socialBindControllerImpl.loginToken?.let { outState.putString(STATE_BIND_TOKEN, Model.toJson(it)) }
        socialBindControllerImpl.authToken?.let { outState.putString(STATE_BIND_AUTH_TOKEN, it) }
        socialBindControllerImpl.appName?.let { outState.putString(STATE_BIND_APP_NAME, it) }
        stepController.currentStep?.let { outState.putString(STATE_CURRENT_STEP, it.name) }
        outState.putStringArrayList(STATE_BACK_STACK, ArrayList(stepController.getBackStack().map { it.name }))
        stepController.currentBundle?.let { outState.putBundle(STATE_STEP_ARGS, it) }
        // The pending channel is always written, so restoreState always sets it again after
        // recreation.
        outState.putInt(STATE_PENDING_CHANNEL, LoginChannel.getPendingChannel())
        // The bind section is reached through its lazy property, so saving state builds it if it
        // does not exist yet.
        outState.putBoolean(STATE_BIND_SKIP_VISIBLE, bindPhoneSection.skippable)
        outState.putBoolean(STATE_BIND_SKIP_RESOLVED, bindPhoneSection.initialized)
    }

    override fun showError(s: String?) {
        if (null != s) showToast(s)
    }

    /**
     * HTTP login errors take their message from the server response, and other errors from the
     * throwable itself. A null error gives null, and showError then shows nothing.
     */
    private fun errorMessage(e: Throwable?): String? = when (e) {
        null -> null
        is LoginHttpException -> BindErrorMessages.messageOf(e.resp)
        else -> BindErrorMessages.messageOf(e)
    }

    /**
     * The when covers every LoginStep, so adding a step means adding a section here.
     */
    private fun resolveStep(step: LoginStep): BindSection = when (step) {
        LoginStep.HOME -> homeSection
        LoginStep.SMS -> smsSection
        LoginStep.PASSWORD -> passwordSection
        LoginStep.SOCIAL_PICKER -> socialPickerSection
        LoginStep.BIND_PHONE -> bindPhoneSection
    }

    override fun onExit() {
        // The cookies are read before logout() runs, so bindWithCookies gets the cookies that were
        // there before the logout.
        val cookies = PersistentCookieStore.getIntance(this).cookies
        loginApiImpl.logout()
        socialBindControllerImpl.bindWithCookies(cookies)
    }

    /**
     * Each call makes a new callback object bound to this activity. restoreState and setPageIndex
     * each make their own.
     */
    private fun createSocialAuthCallback(): ThirdPartyLoginHelper.Callback = object : ThirdPartyLoginHelper.Callback {
        override fun showMessage(message: String) {
            showError(message)
        }

        override fun onAppNotInstalled() {
            showError("请求超时，请重试")
            // After this message the flow goes back to the home step.
            coordinatorImpl.navigateTo(LoginStep.HOME)
        }

        override fun onAuthCancelled() {
            showError("授权取消!")
        }

        override fun onAuthFailed(reason: String?) {
            showError(reason)
        }

        // The app name comes from the type the helper reports, not from socialAuthType.
        override fun onAuthSuccess(type: Int, authToken: String) {
            val appName = appNameFor(type)
            coordinatorImpl.navigateTo(
                LoginStep.SOCIAL_PICKER,
                bundle = createSocialAuthBundle(type, appName, authToken)
            )
        }
    }

    companion object {
        /**
         * These keys are shared by onSaveInstanceState and restoreState, so renaming one loses
         * that value on the next restore.
         */
        private const val STATE_SOCIAL_AUTH_STATE = "single_login_social_auth_state"
        private const val STATE_SOCIAL_AUTH_TYPE = "single_login_social_auth_type"
        private const val STATE_BIND_TOKEN = "single_login_bind_token"
        private const val STATE_BIND_AUTH_TOKEN = "single_login_bind_auth_token"
        private const val STATE_BIND_APP_NAME = "single_login_bind_app_name"
        private const val STATE_CURRENT_STEP = "single_login_step"
        private const val STATE_BACK_STACK = "single_login_back_stack"
        private const val STATE_STEP_ARGS = "single_login_step_args"
        private const val STATE_PENDING_CHANNEL = "single_login_pending_channel"
        private const val STATE_BIND_SKIP_VISIBLE = "single_login_bind_skip_visible"
        private const val STATE_BIND_SKIP_RESOLVED = "single_login_bind_skip_resolved"

        /**
         * With CLEAR_TOP and SINGLE_TOP, an instance already in the task is reused and the
         * activities above it are cleared, so no second login screen is stacked.
         */
        @JvmStatic
        fun createIntent(context: Context): Intent = Intent(
            context,
            SingleLoginActivity::class.java
        ).setFlags(
            Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        )

    }
}
