/*
 * Checks the signed-in user at splash time and maps the outcome to an AuthResult, doing all of the
 * work on the IO dispatcher. It takes the AccountNavigator from ServiceLocator, which both fetches
 * the user detail and converts it into the stored user. Only after UserSession has saved that user
 * is the AppRuntime cookie update sent.
 */
package com.solvilix.core.splash.step

import account.AccountNavigator
import android.app.Activity
import com.solvilix.biz.account.user.AccountInitializer
import com.solvilix.biz.account.user.sdk.v3bay.UserDetail
import com.solvilix.biz.common.UserSession
import com.solvilix.core.network.coroutine.awaitResult
import com.solvilix.core.network.coroutine.toBayHttpException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import network.NetworkChecker
import app.runtime.AppRuntime
import service.ServiceLocator

/**
 * 用户身份验证 Step。
 *
 * - 本地未登录 → 直接返回 NeedLogin，不发起网络请求
 * - 无网络     → 返回 Offline
 * - 本地已登录 → 拉取用户信息（每次 2 秒超时，最多 2 次）
 *   - 成功           → 保存用户信息，返回 Success
 *   - 401            → 返回 NeedLogin
 *   - 其他异常/超时 → 重试一次；仍失败则返回 ApiFailed
 */
class AuthStep(private val activity: Activity) {

    /**
     * Both the local login check and the network check also run on Dispatchers.IO.
     */
    suspend fun run(): AuthResult = withContext(Dispatchers.IO) {
        if (!UserSession.isLoggedIn(activity)) {
            return@withContext AuthResult.NeedLogin
        }

        if (!NetworkChecker.isNetworkAvailable(activity)) {
            return@withContext AuthResult.Offline
        }

        val accountService = ServiceLocator.getInstance()
            .getService(AccountNavigator::class.java)

        // Attempt is 0 or 1. A failure on attempt 0 waits 50 ms (50 × (0 + 1)) before retrying. A
        // failure on attempt 1 returns before the delay is reached.
        repeat(2) { attempt ->
            try {
                // The timeout applies to each attempt separately. The exception it throws is
                // caught below like any other failure.
                val userDetail = withTimeout(TOKEN_VALIDATE_TIMEOUT_MILLIS) {
                    fetchUserDetail(accountService)
                }
                val updated = accountService.toUser(userDetail)
                UserSession.saveUser(activity.applicationContext, updated)
                // This runs after saveUser, so the cookie update follows the newly stored user.
                AppRuntime.sendUpdateCookiesCommand(activity)
                return@withContext AuthResult.Success
            } catch (e: Throwable) {
                // A null conversion skips the 401 check and goes on to the retry logic.
                val bayHttpException = e.toBayHttpException(false, true)
                if (bayHttpException?.code() == 401) {
                    return@withContext AuthResult.NeedLogin
                }
                if (attempt == 1) {
                    return@withContext AuthResult.ApiFailed
                }
                delay(50L * (attempt + 1))
            }
        }

        return@withContext AuthResult.ApiFailed
    }

    /**
     * 拉取用户详情：优先使用 AccountInitializer 的预加载结果，缺失时再请求接口。
     */
    private suspend fun fetchUserDetail(accountService: AccountNavigator): UserDetail =
        AccountInitializer.fetchPreloadResult()
            ?: accountService.getUserDetail(activity).awaitResult()

    private companion object {
        // In the worst case a run takes about 2,000 + 50 + 2,000 ms.
        const val TOKEN_VALIDATE_TIMEOUT_MILLIS = 2_000L
    }
}
