/*
 * Implements AccountApi by building a separate RxJava pipeline for each request from
 * ApiProvider.getInstance(activity). The request runs on the io scheduler, is lifecycle-bound
 * through the activity, and is consumed by an SBRespHandler wrapped in SBRespController.create.
 * Each handler's onSuccess forwards the payload, in some methods after saving a converted user to
 * UserSession. Its onFailure reads a RespException's HTTP code to pick the matching callback
 * method, falling back to onFailure. Some handlers also override the on401 and on427 hooks. The
 * single activity field feeds the provider, the lifecycle binding, the session store and
 * AuthTracker.
 */
package app.account.api;

import androidx.annotation.NonNull;

import com.google.gson.JsonElement;
import com.solvilix.biz.common.BizActivity;
import com.solvilix.base.http.cookiestore.SBCookie;
import com.solvilix.base.http.resp.v3.RespException;
import com.solvilix.base.http.resp.v3.sb.SBRespController;
import com.solvilix.base.http.resp.v3.sb.SBRespHandler;
import com.solvilix.biz.account.user.data.api.JVerifyAccountRequest;
import com.solvilix.biz.account.user.http.auth.model.Token;
import com.solvilix.biz.account.user.http.v3bay.model.MultiFactorAuthRequired;
import com.solvilix.biz.account.user.misc.AccountLogoutHelper;
import com.solvilix.biz.account.user.sdk.v3bay.CheckinDaysNum;
import com.solvilix.biz.account.user.sdk.v3bay.SmsToken;
import com.solvilix.biz.account.user.sdk.v3bay.UserDetail;
import com.solvilix.biz.account.user.sdk.v3bay.UserV3;
import com.solvilix.biz.common.UserSession;
import com.trello.rxlifecycle.ActivityEvent;

import java.util.List;

import app.scheduler.MainSchedulers;
import tracking.AuthTracker;
import accountapi.ApiProvider;
import accountapi.UserConverter;

/**
 * Every request is tied to the activity passed in. Results are observed on MainSchedulers.get(),
 * and the subscription is bound to the activity's DESTROY event. If the activity is destroyed
 * before the response arrives, no callback method runs at all.
 */
public class AccountApiImpl implements AccountApi {
    /**
     * Supplies ApiProvider, the bindUntilEvent transformer, UserSession storage, AuthTracker
     * context and SBRespController. Holding it keeps the activity reachable for as long as this
     * object is.
     */
    private BizActivity activity;

    /**
     * activity must not be null: every request method dereferences it at once, through
     * ApiProvider.getInstance and bindUntilEvent.
     */
    public AccountApiImpl(BizActivity activity) {
        this.activity = activity;
    }

    @Override
    public void loginBySms(String mobile, String code, @NonNull final LoginCallback callback) {
        // subscribeOn moves the request onto the io scheduler, and observeOn switches delivery to
        // MainSchedulers.get(). The explicit <UserV3> on bindUntilEvent makes the transformer's
        // type match the stream, so subscribe accepts an SBRespHandler<UserV3>.
        ApiProvider.getInstance(activity)
                .loginBySms(activity, mobile, code)
                .subscribeOn(rx.schedulers.Schedulers.io())
                .observeOn(MainSchedulers.get())
                .compose(activity.<UserV3>bindUntilEvent(ActivityEvent.DESTROY))
                .subscribe(SBRespController.create(activity, new SBRespHandler<UserV3>() {
                    @Override
                    public void onSuccess(UserV3 user) {
                        // The user is handed straight to the callback without saving it to
                        // UserSession, unlike loginBySmsAndSync and loginByPassword.
                        callback.onUserLoaded(user);
                    }

                    @Override
                    public void onFailure(Throwable e) {
                        // Only a RespException carries an HTTP code; any other throwable goes
                        // straight to onFailure.
                        if (e instanceof RespException) {
                            RespException re = (RespException) e;
                            // The codes are distinct, so at most one branch matches. For example,
                            // a 409 skips 400 and 403 and reaches onConflict, while a 500 falls
                            // through every test to onFailure.
                            if (re.getHttpCode() == 400) {
                                callback.onBadRequest(re);
                            } else if (re.getHttpCode() == 403) {
                                callback.onForbidden(re);
                            } else if (re.getHttpCode() == 409) {
                                callback.onConflict(re);
                            } else if (re.getHttpCode() == 410) {
                                callback.onGone(re);
                            } else if (re.getHttpCode() == 451) {
                                callback.onBlocked(re);
                            } else {
                                // Passes the original throwable e, which here is the same object
                                // as re.
                                callback.onFailure(e);
                            }
                        } else {
                            callback.onFailure(e);
                        }
                    }
                }));
    }

    @Override
    public void fetchUserDetail(@NonNull final CurrentUserCallback callback) {
        // Same request as fetchAndStoreUser, but the result is not written to UserSession.
        ApiProvider.getInstance(activity)
                .fetchCurrentUser()
                .subscribeOn(rx.schedulers.Schedulers.io())
                .observeOn(MainSchedulers.get())
                .compose(activity.<UserDetail>bindUntilEvent(ActivityEvent.DESTROY))
                .subscribe(SBRespController.create(activity, new SBRespHandler<UserDetail>() {
                    @Override
                    public void onSuccess(UserDetail user) {
                        callback.onUserLoaded(user);
                    }

                    @Override
                    public void onFailure(Throwable e) {
                        if (e instanceof RespException) {
                            RespException re = (RespException) e;
                            // Only 410 and 451 are distinguished. A 403 lands in onFailure here,
                            // whereas loginBySms sends it to onForbidden.
                            if (re.getHttpCode() == 410) {
                                callback.onGone(re);
                            } else if (re.getHttpCode() == 451) {
                                callback.onBlocked(re);
                            } else {
                                callback.onFailure(e);
                            }
                        } else {
                            callback.onFailure(e);
                        }
                    }
                }));
    }

    @Override
    public void logout() {
        // No request pipeline or lifecycle binding is created here; the whole operation runs
        // inside AccountLogoutHelper.
        AccountLogoutHelper.logout(activity);
    }

    @Override
    public void rebindPhone(String mobile, String smsToken, @NonNull final RebindPhoneCallback callback) {
        // The response body is typed as JsonElement and ignored, since success needs no data.
        ApiProvider.getInstance(activity)
                .rebindPhone(mobile, smsToken)
                .subscribeOn(rx.schedulers.Schedulers.io())
                .observeOn(MainSchedulers.get())
                .compose(activity.<JsonElement>bindUntilEvent(ActivityEvent.DESTROY))
                .subscribe(SBRespController.create(activity, new SBRespHandler<JsonElement>() {
                    @Override
                    public void onSuccess(JsonElement data) {
                        callback.onSuccess();
                    }

                    // Both the 401 and 427 hooks forward to onFailure and return false. The
                    // bindSocial and registerSocial flows return true from their 401 hook
                    // instead.
                    @Override
                    public boolean on401(RespException e) {
                        callback.onFailure(e);
                        return false;
                    }

                    @Override
                    public boolean on427(RespException e) {
                        callback.onFailure(e);
                        return false;
                    }

                    @Override
                    public void onFailure(Throwable e) {
                        if (e instanceof RespException) {
                            RespException re = (RespException) e;
                            // Here 429 maps to onBlocked, and 451, 400 and 410 all fall through to
                            // onFailure. For example, a 451 response calls onFailure rather than
                            // onBlocked.
                            if (re.getHttpCode() == 403) {
                                callback.onForbidden(re);
                            } else if (re.getHttpCode() == 409) {
                                callback.onConflict(re);
                            } else if (re.getHttpCode() == 429) {
                                callback.onBlocked(re);
                            } else {
                                callback.onFailure(e);
                            }
                        } else {
                            callback.onFailure(e);
                        }
                    }
                }));
    }

    @Override
    public void requestSmsToken(String mobile, String code, @NonNull final SmsTokenCallback callback) {
        ApiProvider.getInstance(activity)
                .requestSmsToken(mobile, code)
                .subscribeOn(rx.schedulers.Schedulers.io())
                .observeOn(MainSchedulers.get())
                .compose(activity.<SmsToken>bindUntilEvent(ActivityEvent.DESTROY))
                .subscribe(SBRespController.create(activity, new SBRespHandler<SmsToken>() {
                    @Override
                    public void onSuccess(SmsToken token) {
                        callback.onSmsTokenLoaded(token);
                    }

                    // Same 401 and 427 forwarding as rebindPhone, ending in onFailure and
                    // returning false.
                    @Override
                    public boolean on401(RespException e) {
                        callback.onFailure(e);
                        return false;
                    }

                    @Override
                    public boolean on427(RespException e) {
                        callback.onFailure(e);
                        return false;
                    }

                    @Override
                    public void onFailure(Throwable e) {
                        if (e instanceof RespException) {
                            RespException re = (RespException) e;
                            // The early return keeps the 400 case from also reaching the shared
                            // onFailure call below. Every other code, and every non-RespException,
                            // ends there.
                            if (re.getHttpCode() == 400) {
                                callback.onBadRequest(re);
                                return;
                            }
                        }

                        callback.onFailure(e);
                    }
                }));
    }

    @Override
    public void loginBySmsAndSync(String mobile, String code, @NonNull final SmsLoginCallback callback) {
        // Same provider call as loginBySms; the differences are the UserSession save on success
        // and AuthTracker logging on failure.
        ApiProvider.getInstance(activity)
                .loginBySms(activity, mobile, code)
                .subscribeOn(rx.schedulers.Schedulers.io())
                .observeOn(MainSchedulers.get())
                .compose(activity.<UserV3>bindUntilEvent(ActivityEvent.DESTROY))
                .subscribe(SBRespController.create(activity, new SBRespHandler<UserV3>() {
                    @Override
                    public void onSuccess(UserV3 user) {
                        // The user is converted with UserConverter.toUserInfo and saved first, so
                        // onUserLoaded runs only after saveUser has returned.
                        UserSession.saveUser(activity, UserConverter.toUserInfo(user));
                        callback.onUserLoaded(user);
                    }

                    @Override
                    public void onFailure(Throwable e) {
                        if (e instanceof RespException) {
                            RespException re = (RespException) e;

                            // After the mapped callback runs, the failure is logged with method
                            // "sms", the status as a string and the message. For example, a 410
                            // calls onGone, then logs "410".
                            if (re.getHttpCode() == 400) {
                                callback.onBadRequest(re);
                            } else if (re.getHttpCode() == 403) {
                                callback.onForbidden(re);
                            } else if (re.getHttpCode() == 409) {
                                callback.onConflict(re);
                            } else if (re.getHttpCode() == 410) {
                                callback.onGone(re);
                            } else if (re.getHttpCode() == 451) {
                                callback.onBlocked(re);
                            } else {
                                callback.onFailure(e);
                            }

                            //登陆失败埋点
                            AuthTracker.getInstance().logFailure(activity, "sms", String.valueOf(re.getHttpCode()), re.getMessage());
                        } else {
                            //登陆失败埋点
                            AuthTracker.getInstance().logError(activity, "sms");

                            // For errors without an HTTP code, logError with "sms" runs before
                            // this callback.
                            callback.onFailure(e);
                        }
                    }
                }));
    }


    @Override
    public void loginByPassword(String account, String password, String code,
                                @NonNull final PasswordLoginCallback callback) {
        // Passes the activity, account, password and code to the provider; a successful user is
        // saved like in loginBySmsAndSync.
        ApiProvider.getInstance(activity)
                .loginByPassword(activity, account, password, code)
                .subscribeOn(rx.schedulers.Schedulers.io())
                .observeOn(MainSchedulers.get())
                .compose(activity.<UserV3>bindUntilEvent(ActivityEvent.DESTROY))
                .subscribe(SBRespController.create(activity, new SBRespHandler<UserV3>() {
                    @Override
                    public void onSuccess(UserV3 user) {
                        UserSession.saveUser(activity, UserConverter.toUserInfo(user));
                        callback.onUserLoaded(user);
                    }

                    @Override
                    public void onFailure(Throwable e) {
                        if (e instanceof RespException) {
                            RespException re = (RespException) e;
                            // 444 goes to onPasswordRejected, while 409, which the SMS logins send
                            // to onConflict, falls to onFailure. Every RespException is then
                            // logged with method "password".
                            if (re.getHttpCode() == 400) {
                                callback.onBadRequest(re);
                            } else if (re.getHttpCode() == 403) {
                                callback.onForbidden(re);
                            } else if (re.getHttpCode() == 444) {
                                callback.onPasswordRejected(re);
                            } else if (re.getHttpCode() == 410) {
                                callback.onGone(re);
                            } else if (re.getHttpCode() == 451) {
                                callback.onBlocked(re);
                            } else {
                                callback.onFailure(e);
                            }

                            //注册失败埋点
                            AuthTracker.getInstance().logFailure(activity, "password", String.valueOf(re.getHttpCode()), re.getMessage());
                        } else {
                            //注册失败埋点
                            AuthTracker.getInstance().logError(activity, "password");

                            callback.onFailure(e);
                        }
                    }
                }));
    }


    @Override
    public void sendSmsCode(String mobile, @NonNull final SmsCodeCallback callback) {
        // Failures are tracked under "sms", the same method label loginBySmsAndSync uses.
        ApiProvider.getInstance(activity)
                .sendSmsCode(activity, mobile)
                .subscribeOn(rx.schedulers.Schedulers.io())
                .observeOn(MainSchedulers.get())
                .compose(activity.<JsonElement>bindUntilEvent(ActivityEvent.DESTROY))
                .subscribe(SBRespController.create(activity, new SBRespHandler<JsonElement>() {
                    @Override
                    public void onSuccess(JsonElement data) {
                        callback.onSuccess();
                    }

                    @Override
                    public void onFailure(Throwable e) {
                        if (e instanceof RespException) {
                            RespException re = (RespException) e;

                            // Maps only 400 and 403; for example, a 429 goes to onFailure and is
                            // still logged with code "429".
                            if (re.getHttpCode() == 400) {
                                callback.onBadRequest(re);
                            } else if (re.getHttpCode() == 403) {
                                callback.onForbidden(re);
                            } else {
                                callback.onFailure(e);
                            }

                            //发送验证码失败埋点
                            AuthTracker.getInstance().logFailure(activity, "sms", String.valueOf(re.getHttpCode()), re.getMessage());
                        } else {
                            // Here the callback runs before AuthTracker.logError, the reverse of
                            // the order in the login methods.
                            callback.onFailure(e);

                            //发送验证码失败埋点
                            AuthTracker.getInstance().logError(activity, "sms");
                        }
                    }
                }));
    }

    @Override
    public void sendVerifyCode(String mobile, @NonNull final SmsCodeCallback callback) {
        // Same status mapping as sendSmsCode, but with 401 and 427 hooks that forward to onFailure
        // and without AuthTracker logging.
        ApiProvider.getInstance(activity)
                .sendVerifyCode(activity, mobile)
                .subscribeOn(rx.schedulers.Schedulers.io())
                .observeOn(MainSchedulers.get())
                .compose(activity.<JsonElement>bindUntilEvent(ActivityEvent.DESTROY))
                .subscribe(SBRespController.create(activity, new SBRespHandler<JsonElement>() {
                    @Override
                    public void onSuccess(JsonElement data) {
                        callback.onSuccess();
                    }

                    @Override
                    public boolean on401(RespException e) {
                        callback.onFailure(e);
                        return false;
                    }

                    @Override
                    public boolean on427(RespException e) {
                        callback.onFailure(e);
                        return false;
                    }

                    @Override
                    public void onFailure(Throwable e) {
                        if (e instanceof RespException) {
                            RespException re = (RespException) e;

                            if (re.getHttpCode() == 400) {
                                callback.onBadRequest(re);
                            } else if (re.getHttpCode() == 403) {
                                callback.onForbidden(re);
                            } else {
                                callback.onFailure(e);
                            }
                        } else {
                            callback.onFailure(e);
                        }
                    }
                }));
    }

    @Override
    public void bindSocial(String appName, String bindToken, List<SBCookie> cookies,
                           @NonNull final BindSocialCallback callback) {
        // Served by SessionApiProvider, not ApiProvider.accountService, as are registerSocial,
        // verifyAccount, verifyAccountAndSync and loginWithToken.
        ApiProvider.getInstance(activity)
                .bindSocial(appName, bindToken, cookies)
                .subscribeOn(rx.schedulers.Schedulers.io())
                .observeOn(MainSchedulers.get())
                .compose(activity.<JsonElement>bindUntilEvent(ActivityEvent.DESTROY))
                .subscribe(SBRespController.create(activity, new SBRespHandler<JsonElement>() {

                    @Override
                    public void onSuccess(JsonElement jsonElement) {
                        callback.onSuccess();
                    }

                    @Override
                    public boolean on401(RespException e) {
                        callback.onUnauthorized(e);
                        return true;
                    }

                    @Override
                    public void onFailure(Throwable e) {
                        if (e instanceof RespException) {
                            RespException re = (RespException) e;

                            // Mapping matches loginBySms; the fallback passes re, which is the
                            // same object as e.
                            if (re.getHttpCode() == 400) {
                                callback.onBadRequest(re);
                            } else if (re.getHttpCode() == 403) {
                                callback.onForbidden(re);
                            } else if (re.getHttpCode() == 409) {
                                callback.onConflict(re);
                            } else if (re.getHttpCode() == 410) {
                                callback.onGone(re);
                            } else if (re.getHttpCode() == 451) {
                                callback.onBlocked(re);
                            } else {
                                callback.onFailure(re);
                            }
                        } else {
                            callback.onFailure(e);
                        }
                    }
                }));
    }

    @Override
    public void checkMultiFactorAuth(String username, @NonNull final MultiFactorCallback callback) {
        // No status is mapped and no 401 or 427 hook is overridden; every failure goes to
        // onFailure.
        ApiProvider.getInstance(activity)
                .checkMultiFactorAuth(username)
                .subscribeOn(rx.schedulers.Schedulers.io())
                .observeOn(MainSchedulers.get())
                .compose(activity.<MultiFactorAuthRequired>bindUntilEvent(ActivityEvent.DESTROY))
                .subscribe(SBRespController.create(activity, new SBRespHandler<MultiFactorAuthRequired>() {
                    @Override
                    public void onSuccess(MultiFactorAuthRequired data) {
                        callback.onMultiFactorRequired(data);
                    }

                    @Override
                    public void onFailure(Throwable e) {
                        callback.onFailure(e);
                    }
                }));
    }

    @Override
    public void registerSocial(String appName, String bindToken, @NonNull final RegisterSocialCallback callback) {
        // Takes no cookies, unlike bindSocial; the success, 401 and status handling otherwise
        // match it.
        ApiProvider.getInstance(activity)
                .registerSocial(appName, bindToken)
                .subscribeOn(rx.schedulers.Schedulers.io())
                .observeOn(MainSchedulers.get())
                .compose(activity.<JsonElement>bindUntilEvent(ActivityEvent.DESTROY))
                .subscribe(SBRespController.create(activity, new SBRespHandler<JsonElement>() {

                    @Override
                    public void onSuccess(JsonElement jsonElement) {
                        callback.onSuccess();
                    }

                    // Same 401 handling as bindSocial: onUnauthorized is called and the hook
                    // returns true.
                    @Override
                    public boolean on401(RespException e) {
                        callback.onUnauthorized(e);
                        return true;
                    }

                    @Override
                    public void onFailure(Throwable e) {
                        if (e instanceof RespException) {
                            RespException re = (RespException) e;

                            if (re.getHttpCode() == 400) {
                                callback.onBadRequest(re);
                            } else if (re.getHttpCode() == 403) {
                                callback.onForbidden(re);
                            } else if (re.getHttpCode() == 409) {
                                callback.onConflict(re);
                            } else if (re.getHttpCode() == 410) {
                                callback.onGone(re);
                            } else if (re.getHttpCode() == 451) {
                                callback.onBlocked(re);
                            } else {
                                callback.onFailure(re);
                            }
                        } else {
                            callback.onFailure(e);
                        }
                    }
                }));
    }

    @Override
    public void verifyAccount(@NonNull JVerifyAccountRequest request,
                              @NonNull final VerifyAccountCallback callback) {
        // Shares the provider call with verifyAccountAndSync; this variant does not save the user.
        ApiProvider.getInstance(activity)
                .verifyAccount(request)
                .subscribeOn(rx.schedulers.Schedulers.io())
                .observeOn(MainSchedulers.get())
                .compose(activity.<UserV3>bindUntilEvent(ActivityEvent.DESTROY))
                .subscribe(SBRespController.create(activity, new SBRespHandler<UserV3>() {

                    @Override
                    public void onSuccess(UserV3 user) {
                        callback.onUserLoaded(user);
                    }

                    @Override
                    public void onFailure(Throwable e) {
                        if (e instanceof RespException) {
                            RespException re = (RespException) e;

                            if (re.getHttpCode() == 400) {
                                callback.onBadRequest(re);
                            } else if (re.getHttpCode() == 403) {
                                callback.onForbidden(re);
                            } else if (re.getHttpCode() == 409) {
                                callback.onConflict(re);
                            } else if (re.getHttpCode() == 410) {
                                callback.onGone(re);
                            } else if (re.getHttpCode() == 451) {
                                callback.onBlocked(re);
                            } else {
                                callback.onFailure(re);
                            }
                        } else {
                            callback.onFailure(e);
                        }
                    }
                }));
    }

    @Override
    public void verifyAccountAndSync(JVerifyAccountRequest request,
                                     @NonNull final VerifyAccountSyncCallback callback) {
        ApiProvider.getInstance(activity)
                .verifyAccount(request)
                .subscribeOn(rx.schedulers.Schedulers.io())
                .observeOn(MainSchedulers.get())
                .compose(activity.<UserV3>bindUntilEvent(ActivityEvent.DESTROY))
                .subscribe(SBRespController.create(activity, new SBRespHandler<UserV3>() {

                    @Override
                    public void onSuccess(UserV3 user) {
                        // Saved through UserConverter.toUserInfo, as in the login methods, before
                        // the callback sees the user.
                        UserSession.saveUser(activity, UserConverter.toUserInfo(user));
                        callback.onUserLoaded(user);
                    }

                    @Override
                    public void onFailure(Throwable e) {
                        if (e instanceof RespException) {
                            RespException re = (RespException) e;

                            if (re.getHttpCode() == 400) {
                                callback.onBadRequest(re);
                            } else if (re.getHttpCode() == 403) {
                                callback.onForbidden(re);
                            } else if (re.getHttpCode() == 409) {
                                callback.onConflict(re);
                            } else if (re.getHttpCode() == 410) {
                                callback.onGone(re);
                            } else if (re.getHttpCode() == 451) {
                                callback.onBlocked(re);
                            } else {
                                callback.onFailure(re);
                            }
                        } else {
                            callback.onFailure(e);
                        }
                    }
                }));
    }

    @Override
    public void fetchAndStoreUser(@NonNull final UserFetchCallback callback) {
        // Same request as fetchUserDetail, with the same 410 and 451 mapping, plus the session
        // save on success.
        ApiProvider.getInstance(activity)
                .fetchCurrentUser()
                .subscribeOn(rx.schedulers.Schedulers.io())
                .observeOn(MainSchedulers.get())
                .compose(activity.<UserDetail>bindUntilEvent(ActivityEvent.DESTROY))
                .subscribe(SBRespController.create(activity, new SBRespHandler<UserDetail>() {
                    @Override
                    public void onSuccess(UserDetail user) {
                        // A UserDetail goes through UserConverter.convert, whereas the UserV3
                        // results elsewhere go through toUserInfo.
                        UserSession.saveUser(activity, UserConverter.convert(user));
                        callback.onUserLoaded(user);
                    }

                    @Override
                    public void onFailure(Throwable e) {
                        if (e instanceof RespException) {
                            RespException re = (RespException) e;
                            if (re.getHttpCode() == 410) {
                                callback.onGone(re);
                            } else if (re.getHttpCode() == 451) {
                                callback.onBlocked(re);
                            } else {
                                callback.onFailure(e);
                            }
                        } else {
                            callback.onFailure(e);
                        }
                    }
                }));
    }

    @Override
    public void loginWithToken(String appName, String token, @NonNull final TokenLoginCallback callback) {
        ApiProvider.getInstance(activity)
                .loginWithToken(appName, token)
                .subscribeOn(rx.schedulers.Schedulers.io())
                .observeOn(MainSchedulers.get())
                .compose(activity.<Token>bindUntilEvent(ActivityEvent.DESTROY))
                .subscribe(SBRespController.create(activity, new SBRespHandler<Token>() {

                    @Override
                    public void onSuccess(Token token) {
                        // A successful response may carry no Token: null selects onSuccess,
                        // otherwise onTokenLoaded receives it, so only one of the two runs.
                        if (token == null) {
                            callback.onSuccess();
                        } else {
                            callback.onTokenLoaded(token);
                        }
                    }

                    @Override
                    public void onFailure(Throwable e) {
                        if (e instanceof RespException) {
                            RespException re = (RespException) e;

                            // 409 is not mapped here, so it reaches onFailure along with every
                            // other unlisted status.
                            if (re.getHttpCode() == 400) {
                                callback.onBadRequest(re);
                            } else if (re.getHttpCode() == 403) {
                                callback.onForbidden(re);
                            } else if (re.getHttpCode() == 410) {
                                callback.onGone(re);
                            } else if (re.getHttpCode() == 451) {
                                callback.onBlocked(re);
                            } else {
                                callback.onFailure(re);
                            }
                        } else {
                            callback.onFailure(e);
                        }
                    }
                }));
    }

    /**
     * callback is not declared final; the anonymous handler can still capture it because it is
     * never reassigned, which Java 8 and later allow.
     */
    @Override
    public void fetchUserById(String userId, @NonNull UserByIdCallback callback) {
        ApiProvider.getInstance(activity)
                .fetchUserById(userId)
                .subscribeOn(rx.schedulers.Schedulers.io())
                .observeOn(MainSchedulers.get())
                .compose(activity.<UserDetail>bindUntilEvent(ActivityEvent.DESTROY))
                .subscribe(SBRespController.create(activity, new SBRespHandler<UserDetail>() {

                    @Override
                    public void onSuccess(UserDetail data) {
                        callback.onUserLoaded(data);
                    }

                    @Override
                    public boolean on401(RespException e) {
                        callback.onFailure(e);
                        return false;
                    }

                    @Override
                    public boolean on427(RespException e) {
                        callback.onFailure(e);
                        return false;
                    }

                    // Every error, RespException or not, reaches onFailure without any status
                    // mapping.
                    @Override
                    public void onFailure(Throwable e) {
                        callback.onFailure(e);
                    }
                }));
    }

    @Override
    public void fetchCheckinDays(String userId, @NonNull final CheckinDaysCallback callback) {
        // Same structure as fetchUserById: success forwards the data, and the 401 and 427 hooks
        // and every other failure end in onFailure.
        ApiProvider.getInstance(activity)
                .fetchCheckinDays(userId)
                .subscribeOn(rx.schedulers.Schedulers.io())
                .observeOn(MainSchedulers.get())
                .compose(activity.<CheckinDaysNum>bindUntilEvent(ActivityEvent.DESTROY))
                .subscribe(SBRespController.create(activity, new SBRespHandler<CheckinDaysNum>() {

                    @Override
                    public void onSuccess(CheckinDaysNum data) {
                        callback.onCheckinDaysLoaded(data);
                    }

                    @Override
                    public boolean on401(RespException e) {
                        callback.onFailure(e);
                        return false;
                    }

                    @Override
                    public boolean on427(RespException e) {
                        callback.onFailure(e);
                        return false;
                    }

                    @Override
                    public void onFailure(Throwable e) {
                        callback.onFailure(e);
                    }
                }));
    }
}
