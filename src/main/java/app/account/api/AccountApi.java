/*
 * Declares the asynchronous account operations: SMS, password, token and social login, phone
 * rebinding, SMS codes, account verification, user and check-in lookups, and logout. Every request
 * method except logout returns nothing and reports its outcome through its own callback interface.
 * AccountApiImpl picks the callback method from the HTTP status of a RespException, or falls back
 * to onFailure. Several callbacks have the same methods but are separate types, so each request
 * accepts only its own callback type.
 */
package app.account.api;

import androidx.annotation.MainThread;
import androidx.annotation.NonNull;

import com.solvilix.base.http.cookiestore.SBCookie;
import com.solvilix.base.http.resp.v3.RespException;
import com.solvilix.biz.account.user.data.api.JVerifyAccountRequest;
import com.solvilix.biz.account.user.http.auth.model.Token;
import com.solvilix.biz.account.user.http.v3bay.model.MultiFactorAuthRequired;
import com.solvilix.biz.account.user.sdk.v3bay.CheckinDaysNum;
import com.solvilix.biz.account.user.sdk.v3bay.SmsToken;
import com.solvilix.biz.account.user.sdk.v3bay.UserDetail;
import com.solvilix.biz.account.user.sdk.v3bay.UserV3;

import java.util.List;

public interface AccountApi {

    /**
     * Outcome of loginBySms. In AccountApiImpl, a RespException with status 400, 403, 409, 410 or
     * 451 goes to onBadRequest, onForbidden, onConflict, onGone or onBlocked in that order. Any
     * other status, or any throwable that is not a RespException, goes to onFailure.
     */
    @MainThread
    interface LoginCallback {

        void onUserLoaded(UserV3 user);

        void onForbidden(RespException e);

        void onBlocked(RespException e);

        void onBadRequest(RespException e);

        void onGone(RespException e);

        void onConflict(RespException e);

        void onFailure(Throwable e);
    }

    /**
     * Logs in with a mobile number and its SMS code. loginBySmsAndSync makes the same request and
     * also stores the user in UserSession and records failures with AuthTracker.
     */
    void loginBySms(String mobile, String code, @NonNull LoginCallback callback);

    /**
     * Outcome of fetchUserDetail. Only 410 and 451 have their own methods; every other status and
     * every non-HTTP error reaches onFailure.
     */
    @MainThread
    interface CurrentUserCallback {

        void onUserLoaded(UserDetail user);

        void onGone(RespException e);

        void onBlocked(RespException e);

        void onFailure(Throwable e);
    }

    /**
     * Loads the current user's details without storing them; fetchAndStoreUser makes the same
     * request and saves the result to UserSession first.
     */
    void fetchUserDetail(@NonNull CurrentUserCallback callback);

    /**
     * Takes no callback; AccountApiImpl hands the work to AccountLogoutHelper with its activity.
     */
    void logout();

    /**
     * Outcome of rebindPhone. 403 and 409 map to onForbidden and onConflict, while onBlocked is
     * reached by status 429 rather than the 451 used by the other callbacks.
     */
    @MainThread
    interface RebindPhoneCallback {

        void onSuccess();

        void onForbidden(RespException e);

        void onBlocked(RespException e);

        void onConflict(RespException e);

        void onFailure(Throwable e);
    }

    /**
     * A successful response carries no data, so onSuccess takes no arguments.
     */
    void rebindPhone(String mobile, String smsToken, @NonNull RebindPhoneCallback callback);

    /**
     * Outcome of requestSmsToken. Only status 400 is singled out; every other error ends in
     * onFailure.
     */
    @MainThread
    interface SmsTokenCallback {

        void onSmsTokenLoaded(SmsToken token);

        void onBadRequest(RespException e);

        void onFailure(Throwable e);
    }

    void requestSmsToken(String mobile, String code, @NonNull SmsTokenCallback callback);

    /**
     * Same methods as LoginCallback, and loginBySmsAndSync maps statuses exactly as loginBySms
     * does.
     */
    @MainThread
    interface SmsLoginCallback {

        void onUserLoaded(UserV3 user);

        void onForbidden(RespException e);

        void onBlocked(RespException e);

        void onBadRequest(RespException e);

        void onGone(RespException e);

        void onConflict(RespException e);

        void onFailure(Throwable e);
    }

    /**
     * Like loginBySms, but on success it saves the converted user to UserSession before
     * onUserLoaded, and it logs every failure through AuthTracker.
     */
    void loginBySmsAndSync(String mobile, String code, @NonNull SmsLoginCallback callback);

    /**
     * Outcome of loginByPassword. There is no onConflict: status 444 goes to onPasswordRejected,
     * 409 falls to onFailure, and 400, 403, 410 and 451 map as in LoginCallback.
     */
    @MainThread
    interface PasswordLoginCallback {

        void onUserLoaded(UserV3 user);

        void onForbidden(RespException e);

        void onBlocked(RespException e);

        void onBadRequest(RespException e);

        void onGone(RespException e);

        void onPasswordRejected(RespException e);

        void onFailure(Throwable e);
    }

    void loginByPassword(String account, String password, String code, @NonNull PasswordLoginCallback callback);

    /**
     * Shared by sendSmsCode and sendVerifyCode; 400 and 403 map to onBadRequest and onForbidden,
     * everything else to onFailure.
     */
    @MainThread
    interface SmsCodeCallback {

        void onSuccess();

        void onBadRequest(RespException e);

        void onForbidden(RespException e);

        void onFailure(Throwable e);
    }

    void sendSmsCode(String mobile, @NonNull SmsCodeCallback callback);

    /**
     * Same callback as sendSmsCode but a separate provider call, and failures are not sent to
     * AuthTracker.
     */
    void sendVerifyCode(String mobile, @NonNull SmsCodeCallback callback);

    /**
     * Outcome of bindSocial. A 401 reaches onUnauthorized through the implementation's 401 hook;
     * the other statuses map as in LoginCallback.
     */
    @MainThread
    interface BindSocialCallback {

        void onSuccess();

        void onForbidden(RespException e);

        void onBlocked(RespException e);

        void onBadRequest(RespException e);

        void onGone(RespException e);

        void onConflict(RespException e);

        void onUnauthorized(RespException e);

        void onFailure(Throwable e);
    }

    void bindSocial(String appName, String bindToken, List<SBCookie> cookies, @NonNull BindSocialCallback callback);

    /**
     * No status mapping applies: any error, whether a RespException or not, goes to onFailure.
     */
    @MainThread
    interface MultiFactorCallback {

        void onMultiFactorRequired(MultiFactorAuthRequired authRequired);

        void onFailure(Throwable e);
    }

    void checkMultiFactorAuth(String username, @NonNull MultiFactorCallback callback);

    /**
     * Same mapping as BindSocialCallback, with 401 going to onUnauthorized.
     */
    @MainThread
    interface RegisterSocialCallback {

        void onSuccess();

        void onForbidden(RespException e);

        void onBlocked(RespException e);

        void onBadRequest(RespException e);

        void onGone(RespException e);

        void onConflict(RespException e);

        void onUnauthorized(RespException e);

        void onFailure(Throwable e);
    }

    void registerSocial(String appName, String bindToken, @NonNull RegisterSocialCallback callback);

    /**
     * Outcome of verifyAccount; statuses map as in LoginCallback.
     */
    @MainThread
    interface VerifyAccountCallback {

        void onUserLoaded(UserV3 user);

        void onForbidden(RespException e);

        void onBlocked(RespException e);

        void onBadRequest(RespException e);

        void onGone(RespException e);

        void onConflict(RespException e);

        void onFailure(Throwable e);
    }

    void verifyAccount(@NonNull JVerifyAccountRequest request, @NonNull VerifyAccountCallback callback);

    @MainThread
    interface VerifyAccountSyncCallback {

        void onUserLoaded(UserV3 user);

        void onForbidden(RespException e);

        void onBlocked(RespException e);

        void onBadRequest(RespException e);

        void onGone(RespException e);

        void onConflict(RespException e);

        void onFailure(Throwable e);
    }

    /**
     * Makes the same verifyAccount request, but saves the user to UserSession before onUserLoaded.
     */
    void verifyAccountAndSync(JVerifyAccountRequest request, @NonNull VerifyAccountSyncCallback callback);

    /**
     * Outcome of fetchAndStoreUser; same methods and status mapping as CurrentUserCallback.
     */
    @MainThread
    interface UserFetchCallback {

        void onUserLoaded(UserDetail user);

        void onGone(RespException e);

        void onBlocked(RespException e);

        void onFailure(Throwable e);
    }

    void fetchAndStoreUser(@NonNull UserFetchCallback callback);

    /**
     * Outcome of loginWithToken. On success a null Token calls onSuccess and a non-null one calls
     * onTokenLoaded. Errors map as in LoginCallback except 409, which falls to onFailure.
     */
    @MainThread
    interface TokenLoginCallback {

        void onSuccess();

        void onTokenLoaded(Token token);

        void onForbidden(RespException e);

        void onBlocked(RespException e);

        void onBadRequest(RespException e);

        void onGone(RespException e);

        void onFailure(Throwable e);
    }

    void loginWithToken(String appName, String token, @NonNull TokenLoginCallback callback);

    /**
     * Only success and onFailure exist; every error reaches onFailure.
     */
    @MainThread
    interface UserByIdCallback {

        void onUserLoaded(UserDetail user);

        void onFailure(Throwable e);
    }

    void fetchUserById(String userId, @NonNull UserByIdCallback callback);

    @MainThread
    interface CheckinDaysCallback {

        void onCheckinDaysLoaded(CheckinDaysNum checkinDays);

        void onFailure(Throwable e);
    }

    void fetchCheckinDays(String userId, @NonNull CheckinDaysCallback callback);
}
