/*
 * Runs the phone rebind confirmation screen: it shows the account's nickname, check-in days and
 * avatar from intent extras, then lets the user either abandon or continue. Continuing swaps the
 * confirm group for the verify group on the same screen, where a phone number and SMS code are
 * entered. Sending a code calls the repository and then starts a 60-second resend countdown.
 * Submitting trades the code for an SMS token, rebinds the phone with it and finishes with
 * RESULT_OK. Three flags (countdownRunning, sendingCode, submitting) are shared by the send and
 * submit paths and are read only by updateButtonStates, which must be rerun whenever any of them
 * or either input changes.
 */
package com.solvilix.biz.account.user.rebind

import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.os.Bundle
import android.text.InputFilter
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.graphics.ColorUtils
import androidx.core.view.ViewCompat
import androidx.lifecycle.lifecycleScope
import com.bumptech.glide.Glide
import com.solvilix.biz.account.user.ResendCodeTimer
import com.solvilix.biz.account.user.misc.BindErrorMessages
import com.solvilix.biz.account.user.misc.InputStyler
import com.solvilix.biz.account.user.misc.PhoneTextWatcher
import com.solvilix.biz.account.user.misc.ProtocolDialog
import com.solvilix.biz.account.user.single.AccountUserRepository
import com.solvilix.biz.account.user.single.LoginHttpException
import com.solvilix.biz.account.user.single.applyBackgroundTint
import com.solvilix.biz.account.user.single.applyButtonTheme
import com.solvilix.biz.account.user.single.applyCheckBoxTint
import com.solvilix.biz.account.user.single.applyEditTextTint
import com.solvilix.biz.account.user.single.applyStateTint
import com.solvilix.biz.account.user.single.isValidColor
import com.solvilix.biz.common.BizActivity
import com.solvilix.biz.common.glide.GlideHelper
import accountres.R
import app.account.api.AccountApiImpl
import account.AccountNavigator
import service.ServiceLocator
import tracking.AuthTracker
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

/**
 * 换绑确认页
 * - 默认停留本页，用户点击「继续换绑」后原地切换到验证码输入状态
 * - 成功时 setResult(RESULT_OK)，放弃 setResult(RESULT_CANCELED)
 */
class RebindConfirmActivity : BizActivity() {

    /**
     * Static caches that the lazy api and themeColor fields consult before building their own
     * values.
     */
    companion object {
        private var cachedApi: AccountUserRepository? = null
        private var cachedThemeColor: Int? = null

        /**
         * Puts every extra under the keys that onCreate, populateViews and getTrackType read back;
         * avatarUrl and phone may be null.
         */
        @JvmStatic
        fun createIntent(
            context: Context,
            providerUserId: String,
            nickname: String,
            avatarUrl: String?,
            checkinDaysNum: Int,
            phone: String?,
            supportSkip: Boolean,
            trackType: String
        ): Intent {
            return Intent(context, RebindConfirmActivity::class.java)
                .putExtra("provider_user_id", providerUserId)
                .putExtra("nickname", nickname)
                .putExtra("avatar_url", avatarUrl)
                .putExtra("checkin_days_num", checkinDaysNum)
                .putExtra("phone", phone)
                .putExtra("support_skip", supportSkip)
                .putExtra("track_type", trackType)
        }

        fun getCachedApi(): AccountUserRepository? = cachedApi

        fun getCachedThemeColor(): Int? = cachedThemeColor
    }

    /**
     * Built on first access, which happens inside the sendCode or submit coroutines; a cached
     * repository wins over a new one wrapping AccountApiImpl.
     */
    private val api: AccountUserRepository by lazy {
        getCachedApi() ?: AccountUserRepository(AccountApiImpl(this))
    }
    /**
     * Falls through three sources in order: the cached color, the navigator service's login config
     * defaultColor, then a fixed constant.
     */
    private val themeColor: Int by lazy {
        getCachedThemeColor()
            ?: ServiceLocator.getInstance().getService(AccountNavigator::class.java)
                ?.loginConfig?.defaultColor ?: -14106976
    }

    /**
     * Read in onCreate and written into phoneInput by setupListeners.
     */
    private var initialPhone: String? = null

    // Views
    private lateinit var confirmGroup: View
    private lateinit var verifyGroup: View
    private lateinit var phoneInput: EditText
    private lateinit var codeInput: EditText
    private lateinit var protocolCheckBox: CheckBox
    private lateinit var sendCodeButton: Button
    private lateinit var submitButton: Button

    /**
     * Each flag disables a button in updateButtonStates while it is true.
     */
    private var countdownRunning = false
    private var sendingCode = false
    private var submitting = false
    /**
     * Created in setupListeners and cancelled in onDestroy.
     */
    private var countDownTimer: ResendCodeTimer? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.biz_activity_rebind_confirm)
        setTitle(R.string.biz_rebind_nav_title)
        initialPhone = intent.getStringExtra("phone")
        // Must run before populateViews and setupListeners, because both touch lateinit views and
        // would throw UninitializedPropertyAccessException otherwise.
        bindViews()
        populateViews()
        setupListeners()
    }

    private fun bindViews() {
        confirmGroup = findViewById(R.id.biz_rebind_confirm_group)
        verifyGroup = findViewById(R.id.biz_rebind_verify_group)
        phoneInput = findViewById(R.id.biz_rebind_phone_input)
        codeInput = findViewById(R.id.biz_rebind_code_input)
        protocolCheckBox = findViewById(R.id.biz_rebind_cb_protocol)
        sendCodeButton = findViewById(R.id.biz_rebind_btn_send_code)
        submitButton = findViewById(R.id.biz_rebind_btn_submit)
    }

    private fun populateViews() {
        findViewById<TextView>(R.id.biz_rebind_nickname)
            .text = intent.getStringExtra("nickname")

        // A missing extra is formatted as 0 days.
        findViewById<TextView>(R.id.biz_rebind_checkin_days)
            .text = getString(
                R.string.biz_rebind_checkin_days,
                intent.getIntExtra("checkin_days_num", 0)
            )

        loadAvatar(intent.getStringExtra("avatar_url"))

        val abandonButton = findViewById<Button>(R.id.biz_rebind_btn_abandon)
        // With no support_skip extra the default false selects the "required" wording.
        abandonButton.setText(
            if (intent.getBooleanExtra("support_skip", false))
                R.string.biz_rebind_btn_abandon_skippable
            else
                R.string.biz_rebind_btn_abandon_required
        )
        abandonButton.setOnClickListener {
            finishAbandoned()
        }

        val continueButton = findViewById<Button>(R.id.biz_rebind_btn_continue)
        continueButton.setOnClickListener {
            showVerifyGroup()
        }

        // Theme color
        abandonButton.applyBackgroundTint(themeColor)
        // Only the continue button's tint depends on this check; setAlphaComponent with (255 *
        // 0.08).toInt() = 20 gives a fill at roughly 8% opacity.
        if (isValidColor(themeColor)) {
            continueButton.setTextColor(themeColor)
            ViewCompat.setBackgroundTintList(
                continueButton,
                ColorStateList.valueOf(
                    ColorUtils.setAlphaComponent(themeColor, (255 * 0.08).toInt())
                )
            )
        }
    }

    private fun loadAvatar(url: String?) {
        val errImg = R.drawable.biz_core_login_3rd_bind_avatar
        // The same drawable serves as both placeholder and error image; a null URL is passed on as
        // an empty string.
        GlideHelper.wrap(Glide.with(this))
            .load(url ?: "")
            .placeholder(errImg)
            .error(errImg)
            .into(findViewById(R.id.biz_rebind_avatar))
            .start()
    }

    /**
     * Nothing in this screen switches back to the confirm group, so the step is one-way.
     */
    private fun showVerifyGroup() {
        confirmGroup.visibility = View.GONE
        verifyGroup.visibility = View.VISIBLE
        AuthTracker.trackVerifyStart(getTrackType())
    }

    private fun setupListeners() {
        // Phone input
        phoneInput.filters = arrayOf(InputFilter.LengthFilter(13))
        phoneInput.addTextChangedListener(PhoneTextWatcher(phoneInput))
        InputStyler.attachClearIcon(
            phoneInput,
            ContextCompat.getDrawable(this, R.drawable.biz_account_user_icon_bay_signup_delete)
        )
        InputStyler.attachClearIcon(
            codeInput,
            ContextCompat.getDrawable(this, R.drawable.biz_account_user_icon_bay_signup_delete)
        )
        // This runs before the state watcher below is attached, so it does not update the buttons
        // by itself.
        initialPhone?.let { phoneInput.setText(it) }

        // Protocol checkbox
        protocolCheckBox.setButtonDrawable(R.drawable.biz_account_user_icon_checkbox)
        submitButton.applyStateTint(themeColor)
        sendCodeButton.applyButtonTheme(themeColor)
        phoneInput.applyEditTextTint(themeColor)
        codeInput.applyEditTextTint(themeColor)
        protocolCheckBox.applyCheckBoxTint(themeColor)
        InputStyler.styleProtocolText(this, findViewById(R.id.biz_rebind_tv_protocol), themeColor)

        // Text changed listeners
        val textWatcher = object : android.text.TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: android.text.Editable?) { updateButtonStates() }
        }
        phoneInput.addTextChangedListener(textWatcher)
        codeInput.addTextChangedListener(textWatcher)

        // Countdown timer
        val defaultTextColor = ContextCompat.getColor(this, R.color.color_base_button_normal)
        // Counts 60 seconds in 1-second ticks on sendCodeButton; onFinish clears countdownRunning
        // so the button can re-enable.
        countDownTimer = object : ResendCodeTimer(
            60_000L, 1_000L, sendCodeButton, this@RebindConfirmActivity,
            defaultTextColor
        ) {
            override fun onFinish() {
                super.onFinish()
                countdownRunning = false
                updateButtonStates()
            }
        }

        // Button clicks
        sendCodeButton.setOnClickListener { checkProtocolThen { sendCode() } }
        submitButton.setOnClickListener { checkProtocolThen { submit() } }

        // Sets the initial enabled state, which also covers a prefilled phone that was set before
        // the watcher existed.
        updateButtonStates()
    }

    private fun updateButtonStates() {
        // For example, a 13-character phone with no countdown and no send in flight enables
        // sending; submit additionally needs any non-empty code.
        val phoneValid = phoneInput.text.length == 13
        sendCodeButton.isEnabled = phoneValid && !countdownRunning && !sendingCode
        submitButton.isEnabled = phoneValid && codeInput.text.isNotEmpty() && !submitting
    }

    /**
     * If the box is unchecked, a dialog asks for consent; agreeing ticks the box and runs the
     * action, while cancelling drops it.
     */
    private fun checkProtocolThen(action: () -> Unit) {
        if (protocolCheckBox.isChecked) {
            action()
        } else {
            ProtocolDialog.show(this, object : ProtocolDialog.ProtocolDialogListener {
                override fun onAgree() {
                    protocolCheckBox.isChecked = true
                    action()
                }
                override fun onCancel() {}
            })
        }
    }

    /**
     * Removes Unicode separator characters, e.g. "138 0000 0000" (13 chars) becomes "13800000000".
     */
    private fun getTrimmedPhone(): String =
        phoneInput.text.toString().replace("\\p{Z}+".toRegex(), "")

    /**
     * The flag is raised before launching so repeated taps are blocked; the countdown starts only
     * after a successful send.
     */
    private fun sendCode() {
        sendingCode = true
        updateButtonStates()
        lifecycleScope.launch {
            try {
                api.sendVerifyCode(getTrimmedPhone())
                startCountdown()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                showToast(BindErrorMessages.messageOf(e.unwrapError()))
            } finally {
                // Runs on success, failure and cancellation alike, so the send button is never
                // left disabled by an in-flight flag.
                sendingCode = false
                updateButtonStates()
            }
        }
    }

    /**
     * The flag is set before the timer starts so the button stays disabled for the whole
     * countdown.
     */
    private fun startCountdown() {
        countdownRunning = true
        updateButtonStates()
        countDownTimer?.start()
    }

    /**
     * The phone is captured before launching; the token request and the rebind run in sequence,
     * and a failure in either goes to handleError.
     */
    private fun submit() {
        val phone = getTrimmedPhone()
        submitting = true
        submitButton.setText(R.string.biz_rebind_submitting)
        updateButtonStates()
        lifecycleScope.launch {
            try {
                val smsResult = api.requestSmsToken(phone, codeInput.text.toString())
                api.rebindPhone(phone, smsResult.token)
                // Only the first four digits of the trimmed phone are sent to tracking.
                AuthTracker.trackRebindSuccess(getTrackType(), extractDigits(phone))
                showToast(getString(R.string.biz_rebind_success))
                // submitting is not reset on this path because the activity finishes.
                finishWithSuccess()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                handleError(e)
            }
        }
    }

    /**
     * Marks the cancel result as a deliberate abandon and returns the track type to the caller.
     */
    private fun finishAbandoned() {
        setResult(RESULT_CANCELED, Intent()
            .putExtra("abandoned", true)
            .putExtra("track_type", getTrackType()))
        finish()
    }

    private fun finishWithSuccess() {
        setResult(RESULT_OK, Intent().putExtra("rebind_success", true))
        finish()
    }

    /**
     * A 409 toasts and finishes without calling setResult, so the caller receives the default
     * RESULT_CANCELED with no abandoned extra. Other failures show a message chosen by code (403,
     * 429 or a generic mapping) and then restore the submit button label and state.
     */
    private fun handleError(e: Throwable) {
        val loginEx = e as? LoginHttpException
        val code = loginEx?.code
        if (code == 409) {
            showToast(getString(R.string.biz_rebind_occupied_recovered))
            finish()
            return
        }
        when (code) {
            403 -> showToast(getString(R.string.biz_rebind_token_expired))
            429 -> showToast(getString(R.string.biz_rebind_too_frequent))
            else -> showToast(BindErrorMessages.messageOf(e.unwrapError()))
        }
        submitting = false
        submitButton.setText(R.string.biz_rebind_btn_submit)
        updateButtonStates()
    }

    /**
     * Returns the exception's resp when it is a LoginHttpException with a non-null resp; otherwise
     * returns the throwable itself.
     */
    private fun Throwable.unwrapError(): Throwable =
        (this as? LoginHttpException)?.resp ?: this

    private fun extractDigits(s: String): String =
        s.filter { it.isDigit() }.take(4)

    /**
     * Returns an empty string when the extra is absent.
     */
    private fun getTrackType(): String =
        intent.getStringExtra("track_type") ?: ""

    override fun onDestroy() {
        // Stops the countdown so it does not keep updating sendCodeButton after the activity is
        // destroyed.
        countDownTimer?.cancel()
        super.onDestroy()
    }
}
