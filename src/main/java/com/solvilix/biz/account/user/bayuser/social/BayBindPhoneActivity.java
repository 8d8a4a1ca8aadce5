/*
 * Screen that asks a signed-in user to bind a phone number, either through a one-click provider or
 * by typing a phone number and an SMS code. onCreate wires the views and calls loadUser. If the
 * user already has a "phone" social entry, loadUser finishes with RESULT_OK. Otherwise
 * loadAbTestAndRender resolves a plan string that sets backAllowed and shows or hides back/skip,
 * and renderProvider then asks ThirdPartyLoginService which provider to use, falling back to the
 * manual form. On the manual path, a conflicting bind goes through RebindProbe, which may open
 * RebindConfirmActivity, and that result returns via the launcher to handleRebindResult.
 */
package com.solvilix.biz.account.user.bayuser.social;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.core.content.ContextCompat;

import abtest.AbTestService;
import app.account.api.AccountApi;
import app.account.api.AccountApiImpl;
import app.account.api.UserDataSource;
import app.account.api.UserDataSourceImpl;
import androidx.activity.result.contract.ActivityResultContracts;
import tracking.AuthTracker;
import com.sensorsdata.analytics.android.autotrack.aop.SensorsDataAutoTrackHelper;
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented;
import com.solvilix.base.http.SBRespHandler;
import com.solvilix.base.http.exception.RespException;
import com.solvilix.biz.account.user.ResendCodeTimer;
import com.solvilix.biz.account.user.http.abtest.model.WordsAbTestPlan;
import com.solvilix.biz.account.user.misc.BindErrorMessages;
import com.solvilix.biz.account.user.misc.InputStyler;
import com.solvilix.biz.account.user.misc.PhoneTextWatcher;
import com.solvilix.biz.account.user.misc.ProtocolDialog;
import com.solvilix.biz.account.user.misc.RebindProbe;
import com.solvilix.biz.account.user.rebind.RebindConfirmActivity;
import com.solvilix.biz.account.user.sdk.third.ThirdPartyLoginService;
import com.solvilix.biz.account.user.sdk.v3bay.UserDetail;
import com.solvilix.biz.account.user.sdk.v3bay.UserSocial;
import com.solvilix.biz.account.user.sdk.v3bay.UserV3;
import com.solvilix.biz.account.user.single.AccountUserRepository;
import com.solvilix.biz.account.user.single.RebindParams;
import com.solvilix.biz.account.user.single.ViewStylesKt;
import com.solvilix.biz.common.BizActivity;
import com.trello.rxlifecycle.ActivityEvent;
import logging.ErrorLogger;
import rx.functions.Func1;
import loading.LoadingIndicator;
import callbacks.StateCallback;
import logging.Logger;
import account.AccountNavigator;
import app.res3.DrawableRes2;
import app.res3.IdRes2;
import app.res3.LayoutIds;
import rx.Observable;
import rx.schedulers.Schedulers;
import app.scheduler.MainSchedulers;
import service.ServiceLocator;
import statusbar.StatusBar;
import statusbar.StatusBarV2;

/**
 * Implements TextWatcher so one afterTextChanged can enable the enter button from both inputs, and
 * OnClickListener so all four clickable views share one dispatcher.
 */
public class BayBindPhoneActivity extends BizActivity implements View.OnClickListener, TextWatcher {

    private View skipView;
    private Button enterButton;
    private EditText phoneInput;
    private EditText codeInput;
    private Button sendSmsButton;
    private View backButton;

    private ResendCodeTimer resendTimer;
    private LoadingIndicator loadingIndicator;
    private CheckBox protocolCheckBox;

    private UserDataSource userDataSource;
    private AccountApi accountApi;

    /**
     * Opaque default tint, replaced by the navigator's resolved color when one is registered; it
     * must be final before the timer and style helpers read it later in onCreate.
     */
    private int themeColor = 0xFF28BEA0;

    /**
     * Receives the result of RebindConfirmActivity; registerForActivityResult has to be called
     * before the activity is started, which is why it happens in onCreate.
     */
    private ActivityResultLauncher<Intent> launcher;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        userDataSource = new UserDataSourceImpl(this);
        accountApi = new AccountApiImpl(this);

        launcher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                this::onRebindResult
        );

        final AccountNavigator accountNavigator = ServiceLocator.getInstance()
                .get(AccountNavigator.class);
        // With no registered navigator, the default themeColor stays in effect.
        if (accountNavigator != null) {
            themeColor = accountNavigator.getLoginConfig().getResolvedColor();
        }

        setContentView(LayoutIds.biz_account_user_activity_bay_bind_phone);

        skipView = findViewById(IdRes2.skip);
        enterButton = findViewById(IdRes2.enter);
        phoneInput = findViewById(IdRes2.et_phone_number);
        codeInput = findViewById(IdRes2.et_sms_code);
        sendSmsButton = findViewById(IdRes2.btn_send_sms_code);
        backButton = findViewById(IdRes2.back);

        skipView.setOnClickListener(this);
        enterButton.setOnClickListener(this);
        sendSmsButton.setOnClickListener(this);
        backButton.setOnClickListener(this);

        // The phone field gets two watchers: this one gates the enter button, and PhoneTextWatcher
        // inserts the separator spaces that readPhone later strips.
        phoneInput.addTextChangedListener(this);
        phoneInput.addTextChangedListener(new PhoneTextWatcher(phoneInput));
        codeInput.addTextChangedListener(this);

        phoneInput.setAccessibilityDelegate(new View.AccessibilityDelegate () {
            @Override
            public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfo info) {
                super.onInitializeAccessibilityNodeInfo(host, info);
                // Replaces the text a screen reader announces for the field with a fixed hint.
                info.setText("输入中国大陆手机号");
            }
        });
        codeInput.setAccessibilityDelegate(new View.AccessibilityDelegate() {
            @Override
            public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfo info) {
                super.onInitializeAccessibilityNodeInfo(host, info);
                info.setText("输入6位验证码");
            }
        });

        // 60-second countdown ticking once per second on the send button; sendSms starts it,
        // failed sends reset it, and onDestroy cancels it.
        resendTimer = new ResendCodeTimer(
                60 * 1000,
                1000,
                sendSmsButton,
                this,
                themeColor
        );

        loadingIndicator = LoadingIndicator.with(this);
        // Until the plan is known, retry from the error state refetches the user;
        // loadAbTestAndRender later swaps this for a provider re-render.
        loadingIndicator.setOnRetryListener(new StateCallback() {
            @Override
            public void invoke() {
                loadUser();
            }
        });

        protocolCheckBox = findViewById(IdRes2.cb_protocol);
        protocolCheckBox.setButtonDrawable(DrawableRes2.biz_account_user_icon_checkbox);

        ViewStylesKt.applyStateTint(enterButton, themeColor);
        ViewStylesKt.applyButtonTheme(sendSmsButton, themeColor);
        ViewStylesKt.applyEditTextTint(phoneInput, themeColor);
        ViewStylesKt.applyEditTextTint(codeInput, themeColor);
        ViewStylesKt.applyCheckBoxTint(protocolCheckBox, themeColor);
        InputStyler.attachClearIcon(phoneInput, ContextCompat.getDrawable(this, DrawableRes2.biz_account_user_icon_bay_signup_delete));
        InputStyler.attachClearIcon(codeInput, ContextCompat.getDrawable(this, DrawableRes2.biz_account_user_icon_bay_signup_delete));
        InputStyler.styleProtocolText(this, (TextView) findViewById(IdRes2.tv_protocol), themeColor);

        loadUser();
    }

    /**
     * Only the package "com.solvilix.sentence" fetches the "ocebu" experiment, and every other
     * package uses the default plan at once. In that branch a fetch error becomes the default
     * plan, and so does a null plan or any userTestPlan other than "visible" or "invisible". For
     * example, a plan holding "hidden" is treated the same as a failed fetch.
     */
    private void loadAbTestAndRender(final UserDetail detail) {

        final Observable<WordsAbTestPlan> observable;
        final String packageName = getPackageName();
        if (TextUtils.equals(packageName, "com.solvilix.sentence")) {
            observable = AbTestService.from(this)
                    .fetchPlan("ocebu")
                    .onErrorReturn(new Func1<Throwable, WordsAbTestPlan>() {
                        @Override
                        public WordsAbTestPlan call(Throwable throwable) {
                            return WordsAbTestPlan.createDefault();
                        }
                    })
                    .map(new Func1<WordsAbTestPlan, WordsAbTestPlan>() {
                        @Override
                        public WordsAbTestPlan call(WordsAbTestPlan plan) {
                            if (plan == null) {
                                return WordsAbTestPlan.createDefault();
                            }
                            if (!TextUtils.equals(plan.userTestPlan, "visible")
                                    && !TextUtils.equals(plan.userTestPlan, "invisible")) {
                                return WordsAbTestPlan.createDefault();
                            }
                            return plan;
                        }
                    });
        } else {
            observable = Observable.just(WordsAbTestPlan.createDefault());
        }

        // Work runs on the io scheduler and results arrive on the main thread; the subscription
        // ends at DESTROY, so no callback touches views after the activity is gone.
        observable.subscribeOn(Schedulers.io())
                .observeOn(MainSchedulers.get())
                .compose(bindUntilEvent(ActivityEvent.DESTROY))
                .subscribe(new SBRespHandler<WordsAbTestPlan>() {
            @Override
            public void onSuccess(WordsAbTestPlan plan) {
                final PlanState state = new PlanState(detail, plan.userTestPlan);
                // Only "visible" allows leaving: for "invisible" both back and skip are GONE and
                // onBackPressed returns without closing.
                backAllowed = TextUtils.equals(state.plan, "visible");
                backButton.setVisibility(backAllowed ? View.VISIBLE : View.GONE);
                skipView.setVisibility(backAllowed ? View.VISIBLE : View.GONE);

                // The user detail is already loaded by now, so a retry only needs to resolve the
                // provider again with the same plan.
                loadingIndicator.setOnRetryListener(
                        new StateCallback() {
                            @Override
                            public void invoke() {
                                renderProvider(state.plan);
                            }
                        }
                );
                renderProvider(state.plan);

            }

            @Override
            public void onFailure(RespException error) {
                // The error state keeps the current retry listener; if the base class handles the
                // error, no toast is shown.
                ErrorLogger.log("LoginError", "LOGIN_ERROR_GET_USER_FOR_BIND_PHONE_FAIL");

                loadingIndicator.showError();
                if (!handleCommonException(error)) {
                    showToast(error.getMessage());
                }
            }
        });
    }

    /**
     * Accepts only exactly 13 characters, the same rule afterTextChanged uses, and then removes
     * Unicode separator characters. For example, "138 0013 8000" has 13 characters and yields
     * "13800138000", while 11 digits typed without spaces give null.
     */
    private String readPhone() {
        final Editable editable = phoneInput.getText();
        // 11 digits plus the two separator spaces added while typing
        final String phone = editable != null && editable.toString().length() == 13
                ? editable.toString().replaceAll("\\p{Z}+", "") : null;
        return phone;
    }

    /**
     * Returns null for empty input; there is no length or digit check on the code.
     */
    private String readCode() {
        final Editable editable = codeInput.getText();
        final String code = editable != null && editable.toString().length() != 0
                ? editable.toString() : null;
        return code;
    }

    /**
     * Runs when no one-click provider is available: it records entry into the code flow and hides
     * the loading overlay so the manual form is usable.
     */
    private void resetVerification() {
        AuthTracker.trackBindEntry("verification_code");
        loadingIndicator.hide();
    }

    /**
     * Checks run in order: phone, then code, then protocol agreement. Accepting the dialog ticks
     * the box and calls this method again, which now passes the agreement check. Cancelling leaves
     * everything unchanged.
     */
    private void submitBind() {

        final String phone = readPhone();
        if (TextUtils.isEmpty(phone)) {
            showToast("请输入11位的手机号码哦！");
            return;
        }

        final String code = readCode();
        if (TextUtils.isEmpty(code)) {
            showToast("请输入验证码哦！");
            return;
        }

        if (!protocolCheckBox.isChecked()) {
            ProtocolDialog.show(this, new ProtocolDialog.ProtocolDialogListener() {
                @Override
                public void onCancel() {

                }

                @Override
                public void onAgree() {
                    protocolCheckBox.setChecked(true);
                    submitBind();
                }
            });
            return;
        }

        logInfo("start bind");

        // Every callback below dismisses this dialog before it shows any result.
        showProgressDialog();

        accountApi.loginBySms(phone, code, new AccountApi.LoginCallback() {
            @Override
            public void onUserLoaded(UserV3 user) {

                logInfo("bind success");
                AuthTracker.trackBindSuccess("verification_code");

                dismissProgressDialog();
                // Success finishes with RESULT_OK, so the caller learns the phone is now bound.
                setResult(RESULT_OK);
                finish();
            }

            @Override
            public void onConflict(com.solvilix.base.http.resp.v3.RespException e) {
                ErrorLogger.log("LoginError", "LOGIN_ERROR_BIND_PHONE_FAIL");

                logInfo("bind failure");
                dismissProgressDialog();
                // Only a conflict is probed for a possible rebind; the toast runnable runs only if
                // the probe returns no rebind parameters.
                handleBindError(e, phone, "verification_code", () -> showErrorToast(e));
            }

            @Override
            public void onBadRequest(com.solvilix.base.http.resp.v3.RespException e) {
                ErrorLogger.log("LoginError", "LOGIN_ERROR_BIND_PHONE_FAIL");

                logInfo("bind failure");
                dismissProgressDialog();
                showToast(BindErrorMessages.messageOf(e));
            }

            @Override
            public void onGone(com.solvilix.base.http.resp.v3.RespException e) {
                ErrorLogger.log("LoginError", "LOGIN_ERROR_BIND_PHONE_FAIL");

                logInfo("bind failure");
                dismissProgressDialog();
                showToast(BindErrorMessages.messageOf(e));
            }

            @Override
            public void onBlocked(com.solvilix.base.http.resp.v3.RespException e) {
                ErrorLogger.log("LoginError", "LOGIN_ERROR_BIND_PHONE_FAIL");

                logInfo("bind failure");
                dismissProgressDialog();
                showToast(BindErrorMessages.messageOf(e));
            }

            @Override
            public void onForbidden(com.solvilix.base.http.resp.v3.RespException e) {
                ErrorLogger.log("LoginError", "LOGIN_ERROR_BIND_PHONE_FAIL");

                logInfo("bind failure");
                dismissProgressDialog();
                showToast(BindErrorMessages.messageOf(e));
            }

            @Override
            public void onFailure(Throwable error) {

                Logger.error("O_O", error.getMessage());
                ErrorLogger.log("LoginError", "LOGIN_ERROR_BIND_PHONE_FAIL");

                logInfo("bind failure");
                dismissProgressDialog();
                showToast(BindErrorMessages.messageOf(error));
            }

            private void showErrorToast(com.solvilix.base.http.resp.v3.RespException error) {
                showToast(BindErrorMessages.messageOf(error));
            }
        });
    }

    /**
     * Agreement is checked before the phone, the reverse of submitBind. The timer starts before
     * the request so the button is locked at once, and each failure callback resets it so the user
     * can ask for a new code.
     */
    private void sendSms() {

        if (!protocolCheckBox.isChecked()) {
            ProtocolDialog.show(this, new ProtocolDialog.ProtocolDialogListener() {
                @Override
                public void onCancel() {

                }

                @Override
                public void onAgree() {
                    protocolCheckBox.setChecked(true);
                    sendSms();
                }
            });
            return;
        }

        final String phone = readPhone();
        if (TextUtils.isEmpty(phone)) {
            showToast("请输入11位的手机号码哦！");
            return;
        }

        resendTimer.start();
        accountApi.sendSmsCode(phone, new AccountApi.SmsCodeCallback() {
            @Override
            public void onSuccess() {
                logInfo("send sms success");
            }

            @Override
            public void onBadRequest(com.solvilix.base.http.resp.v3.RespException e) {
                ErrorLogger.log("LoginError", "LOGIN_ERROR_SEND_SMS_FAIL");

                logInfo("send sms failure");
                resendTimer.reset();
                showToast(BindErrorMessages.messageOf(e));
            }

            @Override
            public void onForbidden(com.solvilix.base.http.resp.v3.RespException e) {
                ErrorLogger.log("LoginError", "LOGIN_ERROR_SEND_SMS_FAIL");

                logInfo("send sms failure");
                resendTimer.reset();
                showToast(BindErrorMessages.messageOf(e));
            }

            @Override
            public void onFailure(Throwable error) {

                Logger.error("O_O", error.getMessage());
                ErrorLogger.log("LoginError", "LOGIN_ERROR_SEND_SMS_FAIL");

                logInfo("send sms failure");
                resendTimer.reset();
                showToast(BindErrorMessages.messageOf(error));
            }
        });
    }

    /**
     * All progress logging uses one tag so the bind flow can be filtered in logs.
     */
    private static void logInfo(String info) {
        Logger.info("BindPhone", info);
    }

    /**
     * The launcher callback ignores nothing from ActivityResult; it passes the code and the data
     * Intent on.
     */
    private void onRebindResult(ActivityResult result) {
        handleRebindResult(result.getResultCode(), result.getData());
    }

    /**
     * A null params means the error needs no rebind, so the fallback action runs. Otherwise the
     * loading overlay is hidden and the confirmation screen opens with the conflicting account's
     * details.
     */
    private void runOrRebind(Runnable action, RebindParams params) {
        if (params == null) {
            action.run();
            return;
        }

        loadingIndicator.hide();
        launcher.launch(RebindConfirmActivity.createIntent(this,
                params.getProviderUserId(),
                params.getNickname(),
                params.getAvatarUrl(),
                params.getCheckinDaysNum(),
                params.getPhone(),
                params.getSupportSkip(),
                params.getTrackType()));
    }

    /**
     * The result code is not checked, only the extras. With no data nothing changes.
     * "rebind_success" finishes with RESULT_OK, and "abandoned" clears both inputs, which through
     * afterTextChanged also disables the enter button.
     */
    private void handleRebindResult(int resultCode, Intent data) {
        if (data == null) {
            return;
        }

        if (data.getBooleanExtra("rebind_success", false)) {
            setResult(RESULT_OK);
            finish();
            return;
        }

        boolean abandoned = data.getBooleanExtra("abandoned", false);
        if (abandoned) {
            phoneInput.setText("");
            codeInput.setText("");
        }
    }

    /**
     * The probe runs asynchronously and hands its result, possibly null, to runOrRebind.
     */
    private void handleBindError(Throwable error, String phone, String trackType, final Runnable action) {
        RebindProbe.probeAsync(this,
                new AccountUserRepository(accountApi),
                error, phone, false, trackType,
                params -> runOrRebind(action, params));
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    /**
     * This watcher is attached to both fields, so a change in either one re-evaluates the button.
     * It is enabled only for a non-empty code and a 13-character phone. For example, a full phone
     * number with an empty code keeps it disabled, and the content description announces that
     * state.
     */
    @Override
    public void afterTextChanged(Editable s) {
        final Editable smsEditable = codeInput.getText();
        final Editable phoneEditable = phoneInput.getText();
        final boolean enabled = smsEditable != null
                && phoneEditable != null
                && smsEditable.length() > 0
                && phoneEditable.length() == 13;
        enterButton.setEnabled(enabled);
        enterButton.setContentDescription(enabled ? "同意协议并绑定" : "同意协议并绑定，已停用，先输入手机和验证码");
    }

    /**
     * Starts as true so back works until a plan has loaded; loadAbTestAndRender may set it to
     * false.
     */
    private boolean backAllowed = true;

    @Override
    public void onBackPressed() {
        // When the plan disallows leaving, the back key and the on-screen back button both do
        // nothing.
        if (!backAllowed) {
            return;
        }

        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {

        // Stops the countdown so it no longer updates the button after destroy; it is null only if
        // onCreate did not reach its creation.
        if (resendTimer != null) {
            resendTimer.cancel();
        }

        super.onDestroy();
    }

    /**
     * Shows loading, then branches on the provider that the service resolves. Only NOT_SUPPORTED
     * falls back to the manual SMS form through resetVerification.
     */
    private void renderProvider(final String plan) {

        logInfo("render, fetching gray scale");

        loadingIndicator.showLoading();

        ThirdPartyLoginService.getInstance().fetchProvider(this, new ThirdPartyLoginService.ProviderCallback() {
            @Override
            public void onProviderResolved(ThirdPartyLoginService.OneClickProvider provider) {

                logInfo("gray scale result: " + provider);

                switch (provider) {
                    case FLY_VERIFY:
                        renderFlyVerify(plan);
                        break;

                    case SHANYAN:
                        renderShanyan(plan);
                        break;

                    case NOT_SUPPORTED:
                        ErrorLogger.log("LoginError", "LOGIN_ERROR_BIND_J_VERIFY_NOT_ENABLE");
                        resetVerification();
                        break;
                }
            }
        });
    }

    private void renderFlyVerify(final String plan) {

        logInfo("renderWithFlyVerify");
        // Passes true only for the "visible" plan, the same rule that controls back and skip
        // visibility.
        final boolean enabled = TextUtils.equals(plan, "visible");
        ThirdPartyLoginService.getInstance()
                .getFlyVerifyProvider()
                .applyWithCallback(
                        this,
                        enabled,
                        new StatusBar.StatusBarListener() {
                        }
                );
    }

    private void renderShanyan(final String plan) {

        logInfo("renderWithShanyan");
        // Same plan-to-flag rule as renderFlyVerify, but through this provider's apply call with a
        // StatusBarV2 listener.
        final boolean enabled = TextUtils.equals(plan, "visible");
        ThirdPartyLoginService.getInstance()
                .getShanyanProvider()
                .apply(
                        this,
                        enabled,
                        new StatusBarV2.StatusBarV2Listener() {
                            private boolean enabled = false;
                        }
                );
    }

    /**
     * Fetches the current user's detail. If any social entry has providerName "phone", the
     * activity finishes with RESULT_OK at once and renders nothing. Each failure shows the error
     * state, whose retry listener calls this method again.
     */
    private void loadUser() {

        logInfo("init");
        loadingIndicator.showLoading();
        accountApi.fetchUserDetail(new AccountApi.CurrentUserCallback() {
            @Override
            public void onBlocked(com.solvilix.base.http.resp.v3.RespException e) {
                ErrorLogger.log("LoginError", "LOGIN_ERROR_GET_USER_FOR_BIND_PHONE_FAIL");

                loadingIndicator.showError();
                showToast(BindErrorMessages.messageOf(e));
            }

            @Override
            public void onGone(com.solvilix.base.http.resp.v3.RespException e) {
                ErrorLogger.log("LoginError", "LOGIN_ERROR_GET_USER_FOR_BIND_PHONE_FAIL");

                loadingIndicator.showError();
                showToast(BindErrorMessages.messageOf(e));
            }

            @Override
            public void onUserLoaded(final UserDetail detail) {
                for (UserSocial social : detail.socials) {
                    if (TextUtils.equals(social.providerName, "phone")) {
                        logInfo("find phone");
                        setResult(RESULT_OK);
                        finish();
                        return;
                    }
                }
                // With no phone entry found, the flow continues to plan lookup and rendering.
                loadAbTestAndRender(detail);
            }

            @Override
            public void onFailure(Throwable error) {
                Logger.error("O_O", error.getMessage());
                ErrorLogger.log("LoginError", "LOGIN_ERROR_GET_USER_FOR_BIND_PHONE_FAIL");

                loadingIndicator.showError();
                showToast(BindErrorMessages.messageOf(error));
            }
        });
    }

    /**
     * Matches by view identity. Skip finishes without calling setResult, so the caller gets the
     * default result. The on-screen back button goes through onBackPressed, so it follows
     * backAllowed. The click is tracked after whichever branch ran, even if the view matched none.
     */
    @SensorsDataInstrumented
    @Override
    public void onClick(View v) {
        if (v == skipView) {
            logInfo("on skip clicked");
            finish();
            AuthTracker.trackSkip("verification_code");
        } else if (v == enterButton) {
            logInfo("enter");
            submitBind();
        } else if (v == sendSmsButton) {
            logInfo("send sms");
            sendSms();
        } else if (v == backButton) {
            onBackPressed();
        }
        SensorsDataAutoTrackHelper.trackViewOnClick(v);
    }

    /**
     * Holds the user detail and plan together so the retry callback and renderProvider use the
     * same captured plan.
     */
    private static class PlanState {

        UserDetail detail;
        String plan;

        public PlanState(UserDetail detail, String plan) {
            this.detail = detail;
            this.plan = plan;
        }
    }
}
