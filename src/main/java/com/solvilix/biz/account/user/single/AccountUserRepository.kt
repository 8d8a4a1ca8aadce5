/*
 * Wraps the callback-based AccountApi in suspend functions so that login, social binding, SMS,
 * verification and user lookups can be awaited from coroutines. Every method except logout starts
 * one api call with a fresh anonymous callback and suspends until a callback resumes it. Success
 * callbacks resume with the result. Named status callbacks throw LoginHttpException built from a
 * fixed number and the RespException. onFailure rethrows the api's throwable unchanged. The only
 * state is the injected api, and nothing is cached between calls, so once an error reaches the
 * caller, the number given to LoginHttpException is what tells one status callback from another.
 */
package com.solvilix.biz.account.user.single

import app.account.api.AccountApi
import com.solvilix.base.http.cookiestore.SBCookie
import com.solvilix.base.http.resp.v3.RespException
import com.solvilix.biz.account.user.data.api.JVerifyAccountRequest
import com.solvilix.biz.account.user.http.auth.model.Token
import com.solvilix.biz.account.user.http.v3bay.model.MultiFactorAuthRequired
import com.solvilix.biz.account.user.sdk.v3bay.CheckinDaysNum
import com.solvilix.biz.account.user.sdk.v3bay.SmsToken
import com.solvilix.biz.account.user.sdk.v3bay.UserDetail
import com.solvilix.biz.account.user.sdk.v3bay.UserV3
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * A continuation can be resumed only once, so each request's callback must end in exactly one
 * terminal method; a second resume throws IllegalStateException. If the calling coroutine is
 * cancelled first, suspendCancellableCoroutine throws CancellationException right away, and a
 * later resume from the callback is ignored.
 */
class AccountUserRepository(private val api: AccountApi) {

    // Outcome of a token login: finished, or the account still has to be bound using the token
    sealed class LoginState {
        /**
         * Chosen when the api calls onSuccess; it carries no data.
         */
        object Success : LoginState()
        /**
         * Built only from onTokenLoaded, and holds the Token from the api unchanged.
         */
        data class NeedBind(val token: Token) : LoginState()
    }

    /**
     * The login fails with 403, 451, 400, 410 or 444. A null code is passed to the api as-is.
     */
    suspend fun loginByPassword(account: String, password: String, code: String?): UserV3 =
        suspendCancellableCoroutine { block ->
            api.loginByPassword(account, password, code, object : AccountApi.PasswordLoginCallback {
                // Resuming with an exception makes the awaiting coroutine throw at its call site;
                // for example, onForbidden surfaces as LoginHttpException(403, e), keeping the
                // server's RespException as the second argument.
                override fun onForbidden(e: RespException) {
                    block.resumeWithException(LoginHttpException(403, e))
                }

                override fun onBlocked(e: RespException) {
                    block.resumeWithException(LoginHttpException(451, e))
                }

                override fun onBadRequest(e: RespException) {
                    block.resumeWithException(LoginHttpException(400, e))
                }

                override fun onGone(e: RespException) {
                    block.resumeWithException(LoginHttpException(410, e))
                }

                // Only this method produces 444, because PasswordLoginCallback is the only
                // callback here with a password-rejected case.
                override fun onPasswordRejected(e: RespException) {
                    block.resumeWithException(LoginHttpException(444, e))
                }

                // The only path that returns normally: the UserV3 handed over by the api becomes
                // the function's result.
                override fun onUserLoaded(userV3: UserV3) {
                    block.resume(userV3)
                }

                // onFailure is not wrapped, so a caller catching only LoginHttpException will let
                // these throwables propagate.
                override fun onFailure(throwable: Throwable) {
                    block.resumeWithException(throwable)
                }
            })
        }

    /**
     * Completes with Unit only on onSuccess. Besides the codes shared with loginByPassword, it can also fail
     * with 401 or 409.
     */
    suspend fun bindSocial(appName: String, bindToken: String, cookies: List<SBCookie>) =
        suspendCancellableCoroutine<Unit> { block ->
            api.bindSocial(appName, bindToken, cookies, object : AccountApi.BindSocialCallback {
                // cookies are forwarded with appName and bindToken exactly as received; this
                // method neither reads nor filters them.
                override fun onForbidden(e: RespException) {
                    block.resumeWithException(LoginHttpException(403, e))
                }

                override fun onBlocked(e: RespException) {
                    block.resumeWithException(LoginHttpException(451, e))
                }

                override fun onBadRequest(e: RespException) {
                    block.resumeWithException(LoginHttpException(400, e))
                }

                override fun onGone(e: RespException) {
                    block.resumeWithException(LoginHttpException(410, e))
                }

                // BindSocialCallback has no password-rejected case, so 444 never comes out of
                // bindSocial.
                override fun onUnauthorized(e: RespException) {
                    block.resumeWithException(LoginHttpException(401, e))
                }

                override fun onConflict(e: RespException) {
                    block.resumeWithException(LoginHttpException(409, e))
                }

                // Nothing is returned on success, so any user data has to come from a separate
                // call.
                override fun onSuccess() {
                    block.resume(Unit)
                }

                override fun onFailure(throwable: Throwable) {
                    block.resumeWithException(throwable)
                }
            })
        }

    /**
     * Maps the same six status callbacks as bindSocial, so callers can share one error handler
     * for both.
     */
    suspend fun registerSocial(appName: String, bindToken: String) = suspendCancellableCoroutine<Unit> { block ->
        api.registerSocial(appName, bindToken, object : AccountApi.RegisterSocialCallback {
            // Unlike bindSocial, no cookies are sent; only appName and bindToken reach
            // api.registerSocial.
            override fun onForbidden(e: RespException) {
                block.resumeWithException(LoginHttpException(403, e))
            }

            override fun onBlocked(e: RespException) {
                block.resumeWithException(LoginHttpException(451, e))
            }

            override fun onBadRequest(e: RespException) {
                block.resumeWithException(LoginHttpException(400, e))
            }

            override fun onGone(e: RespException) {
                block.resumeWithException(LoginHttpException(410, e))
            }

            override fun onUnauthorized(e: RespException) {
                block.resumeWithException(LoginHttpException(401, e))
            }

            override fun onConflict(e: RespException) {
                block.resumeWithException(LoginHttpException(409, e))
            }

            override fun onSuccess() {
                block.resume(Unit)
            }

            override fun onFailure(throwable: Throwable) {
                block.resumeWithException(throwable)
            }
        })
    }

    suspend fun rebindPhone(mobile: String, smsToken: String) = suspendCancellableCoroutine<Unit> { block ->
        api.rebindPhone(mobile, smsToken, object : AccountApi.RebindPhoneCallback {
            // smsToken is a String here, while requestSmsToken returns an SmsToken object, so any
            // conversion between the two happens in the caller.
            override fun onForbidden(e: RespException) {
                block.resumeWithException(LoginHttpException(403, e))
            }

            // onBlocked maps to 429 here, but every other method in this class maps onBlocked to
            // 451, so a handler matching 451 will not catch a blocked rebind.
            override fun onBlocked(e: RespException) {
                block.resumeWithException(LoginHttpException(429, e))
            }

            override fun onConflict(e: RespException) {
                block.resumeWithException(LoginHttpException(409, e))
            }

            override fun onSuccess() {
                block.resume(Unit)
            }

            override fun onFailure(throwable: Throwable) {
                block.resumeWithException(throwable)
            }
        })
    }

    suspend fun sendSmsCode(mobile: String) = suspendCancellableCoroutine<Unit> { block ->
        api.sendSmsCode(mobile, object : AccountApi.SmsCodeCallback {
            // Only 403 and 400 become LoginHttpException here; onFailure passes its throwable on
            // unwrapped.
            override fun onForbidden(e: RespException) {
                block.resumeWithException(LoginHttpException(403, e))
            }

            override fun onBadRequest(e: RespException) {
                block.resumeWithException(LoginHttpException(400, e))
            }

            override fun onSuccess() {
                block.resume(Unit)
            }

            override fun onFailure(throwable: Throwable) {
                block.resumeWithException(throwable)
            }
        })
    }

    /**
     * Takes the same SmsCodeCallback shape as sendSmsCode, so it yields the same two error codes.
     */
    suspend fun sendVerifyCode(mobile: String) = suspendCancellableCoroutine<Unit> { block ->
        api.sendVerifyCode(mobile, object : AccountApi.SmsCodeCallback {
            // The only difference from sendSmsCode is that this calls api.sendVerifyCode instead
            // of api.sendSmsCode.
            override fun onForbidden(e: RespException) {
                block.resumeWithException(LoginHttpException(403, e))
            }

            override fun onBadRequest(e: RespException) {
                block.resumeWithException(LoginHttpException(400, e))
            }

            override fun onSuccess() {
                block.resume(Unit)
            }

            override fun onFailure(throwable: Throwable) {
                block.resumeWithException(throwable)
            }
        })
    }

    suspend fun verifyAccount(request: JVerifyAccountRequest) = suspendCancellableCoroutine<UserV3> { block ->
        api.verifyAccount(request, object : AccountApi.VerifyAccountCallback {
            // Maps 403, 451, 400, 410 and 409. Compared with loginByPassword, there is no 444;
            // compared with bindSocial, there is no 401.
            override fun onForbidden(e: RespException) {
                block.resumeWithException(LoginHttpException(403, e))
            }

            override fun onBlocked(e: RespException) {
                block.resumeWithException(LoginHttpException(451, e))
            }

            override fun onBadRequest(e: RespException) {
                block.resumeWithException(LoginHttpException(400, e))
            }

            override fun onGone(e: RespException) {
                block.resumeWithException(LoginHttpException(410, e))
            }

            override fun onConflict(e: RespException) {
                block.resumeWithException(LoginHttpException(409, e))
            }

            // Success yields a UserV3, the same result type as loginByPassword and loginBySms.
            override fun onUserLoaded(userV3: UserV3) {
                block.resume(userV3)
            }

            override fun onFailure(throwable: Throwable) {
                block.resumeWithException(throwable)
            }
        })
    }

    suspend fun registerByVerify(request: JVerifyAccountRequest?) = suspendCancellableCoroutine<UserV3> { block ->
        api.verifyAccountAndSync(request, object : AccountApi.VerifyAccountSyncCallback {
            // request is nullable and goes to api.verifyAccountAndSync without any check here. The
            // five codes match verifyAccount, but the api method and callback type differ, so
            // changing one mapping does not change the other.
            override fun onForbidden(e: RespException) {
                block.resumeWithException(LoginHttpException(403, e))
            }

            override fun onBlocked(e: RespException) {
                block.resumeWithException(LoginHttpException(451, e))
            }

            override fun onBadRequest(e: RespException) {
                block.resumeWithException(LoginHttpException(400, e))
            }

            override fun onGone(e: RespException) {
                block.resumeWithException(LoginHttpException(410, e))
            }

            override fun onConflict(e: RespException) {
                block.resumeWithException(LoginHttpException(409, e))
            }

            override fun onUserLoaded(userV3: UserV3) {
                block.resume(userV3)
            }

            override fun onFailure(throwable: Throwable) {
                block.resumeWithException(throwable)
            }
        })
    }

    /**
     * No status callbacks exist here, so every failure is the raw throwable and never a
     * LoginHttpException.
     */
    suspend fun getCheckinDays(userId: String) = suspendCancellableCoroutine<CheckinDaysNum> { block ->
        api.fetchCheckinDays(userId, object : AccountApi.CheckinDaysCallback {
            // userId is passed through without checks, and the CheckinDaysNum from the api is
            // returned unchanged.
            override fun onCheckinDaysLoaded(checkinDaysNum: CheckinDaysNum) {
                block.resume(checkinDaysNum)
            }

            override fun onFailure(throwable: Throwable) {
                block.resumeWithException(throwable)
            }
        })
    }

    suspend fun requestSmsToken(mobile: String, code: String) = suspendCancellableCoroutine<SmsToken> { block ->
        api.requestSmsToken(mobile, code, object : AccountApi.SmsTokenCallback {
            override fun onSmsTokenLoaded(smsToken: SmsToken) {
                block.resume(smsToken)
            }

            // 400 is the only status mapped; every other error arrives through onFailure as the
            // raw throwable.
            override fun onBadRequest(e: RespException) {
                block.resumeWithException(LoginHttpException(400, e))
            }

            override fun onFailure(throwable: Throwable) {
                block.resumeWithException(throwable)
            }
        })
    }

    suspend fun authenticateToken(appName: String, token: String) = suspendCancellableCoroutine<LoginState> { block ->
        api.loginWithToken(appName, token, object : AccountApi.TokenLoginCallback {
            // Two callbacks complete this call successfully: onSuccess resumes with
            // LoginState.Success, and onTokenLoaded resumes with LoginState.NeedBind. Because
            // LoginState is sealed, a when over the result that is used as an expression must
            // cover both branches to compile.
            override fun onForbidden(e: RespException) {
                block.resumeWithException(LoginHttpException(403, e))
            }

            override fun onBlocked(e: RespException) {
                block.resumeWithException(LoginHttpException(451, e))
            }

            override fun onBadRequest(e: RespException) {
                block.resumeWithException(LoginHttpException(400, e))
            }

            override fun onGone(e: RespException) {
                block.resumeWithException(LoginHttpException(410, e))
            }

            override fun onSuccess() {
                block.resume(LoginState.Success)
            }

            // The Token from the api is wrapped, not unpacked, so the caller receives it intact
            // inside NeedBind.
            override fun onTokenLoaded(data: Token) {
                block.resume(LoginState.NeedBind(data))
            }

            override fun onFailure(throwable: Throwable) {
                block.resumeWithException(throwable)
            }
        })
    }

    suspend fun loginBySms(mobile: String, code: String) = suspendCancellableCoroutine<UserV3> { block ->
        api.loginBySms(mobile, code, object : AccountApi.LoginCallback {
            // Uses the same five codes as verifyAccount: 403, 451, 400, 410 and 409.
            override fun onForbidden(e: RespException) {
                block.resumeWithException(LoginHttpException(403, e))
            }

            override fun onBlocked(e: RespException) {
                block.resumeWithException(LoginHttpException(451, e))
            }

            override fun onBadRequest(e: RespException) {
                block.resumeWithException(LoginHttpException(400, e))
            }

            override fun onGone(e: RespException) {
                block.resumeWithException(LoginHttpException(410, e))
            }

            // loginBySms can produce 409, but loginByPassword has no conflict callback and never
            // does.
            override fun onConflict(e: RespException) {
                block.resumeWithException(LoginHttpException(409, e))
            }

            override fun onUserLoaded(userV3: UserV3) {
                block.resume(userV3)
            }

            override fun onFailure(throwable: Throwable) {
                block.resumeWithException(throwable)
            }
        })
    }

    /**
     * Uses the same error mapping as loginBySms, so the two flows can share one handler.
     */
    suspend fun loginBySmsAndSync(mobile: String, code: String) = suspendCancellableCoroutine<UserV3> { block ->
        api.loginBySmsAndSync(mobile, code, object : AccountApi.SmsLoginCallback {
            // This goes through api.loginBySmsAndSync with SmsLoginCallback, not the LoginCallback
            // used by loginBySms, so the two mappings are separate code and must be edited
            // together to stay identical.
            override fun onForbidden(e: RespException) {
                block.resumeWithException(LoginHttpException(403, e))
            }

            override fun onBlocked(e: RespException) {
                block.resumeWithException(LoginHttpException(451, e))
            }

            override fun onBadRequest(e: RespException) {
                block.resumeWithException(LoginHttpException(400, e))
            }

            override fun onGone(e: RespException) {
                block.resumeWithException(LoginHttpException(410, e))
            }

            override fun onConflict(e: RespException) {
                block.resumeWithException(LoginHttpException(409, e))
            }

            override fun onUserLoaded(userV3: UserV3) {
                block.resume(userV3)
            }

            override fun onFailure(throwable: Throwable) {
                block.resumeWithException(throwable)
            }
        })
    }

    /**
     * Not a suspend function. It calls api.logout directly and returns without waiting, and it
     * passes no callback, so no result or failure is reported back through this method.
     */
    fun logout() {
        api.logout()
    }

    suspend fun requestMultiFactorAuth(username: String) = suspendCancellableCoroutine<MultiFactorAuthRequired> { block ->
        api.checkMultiFactorAuth(username, object : AccountApi.MultiFactorCallback {
            // No status codes are mapped. The MultiFactorAuthRequired value from
            // api.checkMultiFactorAuth is returned as is, and any error reaches the caller as the
            // raw throwable.
            override fun onMultiFactorRequired(needed: MultiFactorAuthRequired) {
                block.resume(needed)
            }

            override fun onFailure(throwable: Throwable) {
                block.resumeWithException(throwable)
            }
        })
    }

    suspend fun fetchUserDetail() = suspendCancellableCoroutine<UserDetail> { block ->
        api.fetchAndStoreUser(object : AccountApi.UserFetchCallback {
            // This wraps api.fetchAndStoreUser. getUserDetail below is the one that wraps
            // api.fetchUserDetail, so the names do not line up between this class and the api.
            // Only 410 and 451 are mapped.
            override fun onUserLoaded(userDetail: UserDetail) {
                block.resume(userDetail)
            }

            override fun onGone(e: RespException) {
                block.resumeWithException(LoginHttpException(410, e))
            }

            override fun onBlocked(e: RespException) {
                block.resumeWithException(LoginHttpException(451, e))
            }

            override fun onFailure(throwable: Throwable) {
                block.resumeWithException(throwable)
            }
        })
    }

    suspend fun getUserDetail() = suspendCancellableCoroutine<UserDetail> { block ->
        api.fetchUserDetail(object : AccountApi.CurrentUserCallback {
            // Maps the same two codes as fetchUserDetail, 410 and 451, but through
            // api.fetchUserDetail and CurrentUserCallback.
            override fun onUserLoaded(userDetail: UserDetail) {
                block.resume(userDetail)
            }

            override fun onGone(e: RespException) {
                block.resumeWithException(LoginHttpException(410, e))
            }

            override fun onBlocked(e: RespException) {
                block.resumeWithException(LoginHttpException(451, e))
            }

            override fun onFailure(throwable: Throwable) {
                block.resumeWithException(throwable)
            }

        })
    }

    suspend fun getUserDetailById(id: String) = suspendCancellableCoroutine<UserDetail> { block ->
        api.fetchUserById(id, object : AccountApi.UserByIdCallback {
            // Unlike fetchUserDetail and getUserDetail, this has no onGone or onBlocked, so every
            // failure reaches the caller as the raw throwable from onFailure.
            override fun onUserLoaded(userDetail: UserDetail) {
                block.resume(userDetail)
            }

            override fun onFailure(throwable: Throwable) {
                block.resumeWithException(throwable)
            }
        })
    }


}
