package accountapi;

import android.app.Activity;
import android.content.Context;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.solvilix.base.http.SBClient;
import com.solvilix.base.http.cookiestore.SBCookie;
import com.solvilix.biz.account.user.data.api.JVerifyAccountRequest;
import com.solvilix.biz.account.user.http.AccountService;
import com.solvilix.biz.account.user.http.auth.model.Token;
import com.solvilix.biz.account.user.http.v3bay.model.MultiFactorAuthRequired;
import com.solvilix.biz.account.user.http.v3bay.model.OneClickGrayScale;
import com.solvilix.biz.account.user.sdk.v3bay.CheckinDaysNum;
import com.solvilix.biz.account.user.sdk.v3bay.SmsToken;
import com.solvilix.biz.account.user.sdk.v3bay.UserDetail;
import com.solvilix.biz.account.user.sdk.v3bay.UserV3;

import java.util.List;

import rx.Observable;

/**
 * The account requests, each one a call of {@link AccountService} on the V3 client. Each
 * Observable is returned unsubscribed, for the caller to schedule.
 */
public class ApiProvider {

    private final AccountService service;

    private ApiProvider(AccountService service) {
        this.service = service;
    }

    public static ApiProvider getInstance(Context context) {
        return new ApiProvider(SBClient.getInstanceV3(context).getClient().create(AccountService.class));
    }

    public Observable<UserDetail> getUserDetail() {
        return service.fetchCurrentUser();
    }

    public Observable<UserDetail> fetchCurrentUser() {
        return service.fetchCurrentUser();
    }

    public Observable<JsonElement> getUserInfo() {
        return service.fetchCurrentUserJson();
    }

    public Observable<UserDetail> fetchUserById(String userId) {
        return service.fetchUserById(userId);
    }

    public Observable<CheckinDaysNum> fetchCheckinDays(String userId) {
        return service.fetchCheckinDays(userId);
    }

    /** A negative code type sends the untyped code. */
    public Observable<JsonElement> requestSmsCode(Context context, String mobile, int codeType) {
        JsonObject body = new JsonObject();
        body.addProperty("mobile", mobile);
        if (codeType >= 0) {
            body.addProperty("sms_type", codeType);
        }
        return service.sendSmsCode(body);
    }

    public Observable<JsonElement> sendSmsCode(Activity activity, String mobile) {
        return requestSmsCode(activity, mobile, -1);
    }

    public Observable<JsonElement> sendVerifyCode(Activity activity, String mobile) {
        JsonObject body = new JsonObject();
        body.addProperty("mobile", mobile);
        return service.sendVerifyCode(body);
    }

    public Observable<SmsToken> requestSmsToken(String mobile, String code) {
        JsonObject body = new JsonObject();
        body.addProperty("mobile", mobile);
        body.addProperty("code", code);
        return service.requestSmsToken(body);
    }

    /** Logs in with a phone and the SMS code sent to it (binds the phone when logged in). */
    public Observable<UserV3> loginBySms(Activity activity, String mobile, String code) {
        JsonObject body = new JsonObject();
        body.addProperty("mobile", mobile);
        body.addProperty("code", code);
        return service.loginByMobile(body);
    }

    /** Logs in with an account and its password; the code is the 2FA code, or null. */
    public Observable<UserV3> loginByPassword(Activity activity, String account, String password, String code) {
        JsonObject body = new JsonObject();
        body.addProperty("username", account);
        body.addProperty("password", password);
        body.addProperty("code", code);
        return service.loginByPassword(body);
    }

    public Observable<MultiFactorAuthRequired> checkMultiFactorAuth(String username) {
        return service.checkMultiFactorAuth(username);
    }

    /** Moves the phone to the current user, proven by the SMS token. */
    public Observable<JsonElement> rebindPhone(String mobile, String smsToken) {
        JsonObject body = new JsonObject();
        body.addProperty("mobile", mobile);
        body.addProperty("sms_token", smsToken);
        return service.rebindPhone(body);
    }

    public Observable<JsonElement> bindPhone(Context context, String code) {
        JsonObject body = new JsonObject();
        body.addProperty("code", code);
        return service.bindPhone(body);
    }

    public Observable<OneClickGrayScale> fetchOneClickGrayScale() {
        return service.fetchOneClickGrayScale();
    }

    public Observable<UserV3> verifyAccount(JVerifyAccountRequest request) {
        JsonObject body = new JsonObject();
        body.addProperty("token", request == null ? null : request.getToken());
        return service.verifyAccount(body);
    }

    /** Third-party sign-in: no token when the sign-in is bound, else the bind token. */
    public Observable<Token> loginWithToken(String appName, String token) {
        JsonObject body = new JsonObject();
        body.addProperty("app_name", appName);
        body.addProperty("token", token);
        return service.loginWithToken(body);
    }

    /** Creates an account for the unbound third-party sign-in of the bind token. */
    public Observable<JsonElement> registerSocial(String appName, String bindToken) {
        JsonObject body = new JsonObject();
        body.addProperty("app_name", appName);
        body.addProperty("bind_token", bindToken);
        return service.registerSocial(body);
    }

    /** Binds the third-party sign-in of the bind token to the account whose session the cookies hold. */
    public Observable<JsonElement> bindSocial(String appName, String bindToken, List<SBCookie> cookies) {
        JsonObject body = new JsonObject();
        body.addProperty("app_name", appName);
        body.addProperty("bind_token", bindToken);
        JsonArray array = new JsonArray();
        if (cookies != null) {
            for (SBCookie cookie : cookies) {
                JsonObject c = new JsonObject();
                c.addProperty("name", cookie.name());
                c.addProperty("value", cookie.value());
                array.add(c);
            }
        }
        body.add("cookies", array);
        return service.bindSocial(body);
    }

    public Observable<JsonElement> logout() {
        return service.logout();
    }
}
