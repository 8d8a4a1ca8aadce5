/*
 * Checks whether a failed login belongs to an account that is being deactivated, and if so builds
 * RebindParams for rebinding. It reads the user id from the error, the account detail, and the
 * check-in days. probeAsync runs the same check in the owner's lifecycle scope and passes the
 * result, possibly null, to the callback.
 */
package com.solvilix.biz.account.user.misc

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import com.solvilix.biz.account.user.single.AccountUserRepository
import com.solvilix.biz.account.user.single.RebindParams
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

/**
 * 注销后重新绑定账号流程处理
 */
object RebindProbe {

    @JvmStatic
    fun probeAsync(
        owner: LifecycleOwner,
        loginApi: AccountUserRepository,
        throwable: Throwable,
        phone: String?,
        supportSkip: Boolean,
        trackType: String,
        callback: Callback
    ) {
        owner.lifecycleScope.launch {
            // The coroutine is cancelled when the owner's lifecycle is destroyed, and the callback
            // is then not called.
            callback.onResult(probe(loginApi, throwable, phone, supportSkip, trackType))
        }
    }

    suspend fun probe(
        loginApi: AccountUserRepository,
        e: Throwable,
        phone: String?,
        supportSkip: Boolean,
        trackType: String
    ): RebindParams? {
        // An error with no parseable user id means no rebind applies.
        val userId = SmsCountDownTimer.parseUserId(e) ?: return null
        val userDetail = try {
            loginApi.getUserDetailById(userId)
        } catch (e: CancellationException) {
            // Cancellation is rethrown so the coroutine can still be stopped; any other failure
            // counts as no result.
            throw e
        } catch (e: Throwable) {
            null
        } ?: return null
        // 已处于注销流程中
        if (!userDetail.isDeactivating) return null
        val userInfo = try {
            // Check-in days are optional; a failure here gives 0 days instead of cancelling the
            // rebind.
            loginApi.getCheckinDays(userId)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            null
        }
        return RebindParams(
            userId,
            userDetail.nickname,
            userDetail.avatarUrl,
            userInfo?.checkinDaysNum ?: 0,
            phone,
            supportSkip,
            trackType
        )
    }

    interface Callback {
        fun onResult(result: RebindParams?)
    }
}
