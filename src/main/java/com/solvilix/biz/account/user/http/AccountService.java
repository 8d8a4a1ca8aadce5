package com.solvilix.biz.account.user.http;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.solvilix.biz.account.user.http.auth.model.Token;
import com.solvilix.biz.account.user.http.v3bay.model.MultiFactorAuthRequired;
import com.solvilix.biz.account.user.http.v3bay.model.OneClickGrayScale;
import com.solvilix.biz.account.user.sdk.v3bay.CheckinDaysNum;
import com.solvilix.biz.account.user.sdk.v3bay.SmsToken;
import com.solvilix.biz.account.user.sdk.v3bay.UserDetail;
import com.solvilix.biz.account.user.sdk.v3bay.UserV3;

import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Query;
import rx.Observable;

/**
 * The account server's endpoints (V3 host). Bodies are JSON with snake_case keys; a failure is
 * told by the HTTP status.
 */
public interface AccountService {

    @GET("api/v3/users/me")
    Observable<UserDetail> fetchCurrentUser();

    @GET("api/v3/users/me")
    Observable<JsonElement> fetchCurrentUserJson();

    @GET("bayuser/v3/user")
    Observable<UserDetail> fetchUserById(@Query("user_id") String userId);

    @GET("bayuser/v3/user/checkin-days")
    Observable<CheckinDaysNum> fetchCheckinDays(@Query("user_id") String userId);

    /** {mobile, sms_type?}: sends a login/bind code to the phone. */
    @POST("bayuser/v3/sms/code")
    Observable<JsonElement> sendSmsCode(@Body JsonObject body);

    /** {mobile}: sends a code that proves the phone belongs to the user (rebind). */
    @POST("bayuser/v3/sms/verify-code")
    Observable<JsonElement> sendVerifyCode(@Body JsonObject body);

    /** {mobile, code}: trades a right code for an SMS token. */
    @POST("bayuser/v3/sms/token")
    Observable<SmsToken> requestSmsToken(@Body JsonObject body);

    /** {mobile, code}: logs in by phone and SMS code; with a session, binds the phone to it. */
    @POST("bayuser/v3/login/mobile")
    Observable<UserV3> loginByMobile(@Body JsonObject body);

    /** {username, password, code?}: logs in by account and password, code being the 2FA code. */
    @POST("bayuser/v3/login/password")
    Observable<UserV3> loginByPassword(@Body JsonObject body);

    @GET("bayuser/v3/login/mfa")
    Observable<MultiFactorAuthRequired> checkMultiFactorAuth(@Query("username") String username);

    /** {mobile, sms_token}: moves the phone from its old owner to the current user. */
    @PUT("bayuser/v3/user/me/phone")
    Observable<JsonElement> rebindPhone(@Body JsonObject body);

    /** {code}: binds the phone the code was sent to, to the current user. */
    @POST("bayuser/v3/user/me/phone")
    Observable<JsonElement> bindPhone(@Body JsonObject body);

    @GET("bayuser/v3/one-click/gray-scale")
    Observable<OneClickGrayScale> fetchOneClickGrayScale();

    /** {token}: logs in with a carrier's one-click token. */
    @POST("bayuser/v3/login/one-click")
    Observable<UserV3> verifyAccount(@Body JsonObject body);

    /** {app_name, token}: third-party sign-in; no content when bound, else a bind token. */
    @POST("bayuser/v3/social/login")
    Observable<Token> loginWithToken(@Body JsonObject body);

    /** {app_name, bind_token}: creates an account for an unbound third-party sign-in. */
    @POST("bayuser/v3/social/register")
    Observable<JsonElement> registerSocial(@Body JsonObject body);

    /** {app_name, bind_token, cookies}: binds a third-party sign-in to the account of the cookies. */
    @POST("bayuser/v3/social/bind")
    Observable<JsonElement> bindSocial(@Body JsonObject body);

    @POST("bayuser/v3/logout")
    Observable<JsonElement> logout();
}
