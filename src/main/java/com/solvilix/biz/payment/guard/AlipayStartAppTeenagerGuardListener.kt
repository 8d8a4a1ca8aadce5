/*
 * Sends Alipay "startApp" deep links from the web view through a teenager-mode check before
 * opening them externally with ACTION_VIEW. canHandleUrl claims only URLs with the alipays scheme
 * whose host plus path contains platformapi/startapp, and only while teenager mode is on.
 * handleUrl asks TeenagerGuard whether an unlock is needed. If it is, handleUrl stores the URL and
 * opens the unlock screen, and the host's onActivityResult later launches the stored URL.
 * pendingUrl and awaitingUnlock go into the saved instance state, so a pending jump survives
 * activity recreation.
 */
package com.solvilix.biz.payment.guard

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import app.activity.lifecycle.ActivityHost
import logging.Logger
import com.solvilix.biz.teenager.TeenagerLockHelper
import com.solvilix.biz.web.handler.WebViewListenerAdapter
import java.util.Locale

/**
 * 支付宝 startApp 跳转的 Teenager 守护，仅在 bgasi 实验变体为 enable 时才要求解锁
 */
class AlipayStartAppTeenagerGuardListener(host: ActivityHost) : WebViewListenerAdapter(host) {

    /**
     * Holds the link while the unlock screen is open; it is cleared after every result for
     * REQ_TEENAGER_UNLOCK, whether the unlock succeeded or not.
     */
    private var pendingUrl: String? = null
    private var awaitingUnlock = false

    init {
        host.addCallbacks(object : ActivityHost.ActivityLifecycleCallbacks {

            override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
                // Results with other request codes belong to other users of the same host and pass
                // through untouched.
                if (requestCode != REQ_TEENAGER_UNLOCK) return
                val activity = page.activity
                // Both RESULT_OK and the stored unlock state for BIZ_ID are required; if the
                // unlock is cancelled, or the result is OK but the state is missing, the link is
                // dropped.
                if (resultCode == Activity.RESULT_OK && TeenagerGuard.isTeenagerUnlocked(activity, BIZ_ID)) {
                    if (!pendingUrl.isNullOrEmpty()) {
                        startAlipayActivity(pendingUrl!!)
                    }
                }
                // This reset runs on every result for this request code, so a failed unlock never
                // replays the link on a later result.
                awaitingUnlock = false
                pendingUrl = null
            }

            override fun onPostCreate(savedInstanceState: Bundle) {
                // When the keys are absent, the values restore as false and null, which is the
                // same as having no pending jump.
                awaitingUnlock = savedInstanceState.getBoolean(KEY_AWAITING_UNLOCK, false)
                pendingUrl = savedInstanceState.getString(KEY_PENDING_URL)
            }

            override fun onSaveInstanceState(outState: Bundle) {
                outState.putBoolean(KEY_AWAITING_UNLOCK, awaitingUnlock)
                outState.putString(KEY_PENDING_URL, pendingUrl)
            }
        })
    }

    /**
     * Errors are logged and swallowed, so a missing handler for the alipays scheme gives
     * ActivityNotFoundException and a warning instead of a crash.
     */
    private fun startAlipayActivity(url: String) {
        try {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
            page.activity.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            Logger.warn(TAG, "No Activity found to handle url: $url")
        } catch (t: Throwable) {
            Logger.error(TAG, "start external alipay failed: ${t.message}")
        }
    }

    override fun canHandleUrl(url: String?): Boolean {
        if (url.isNullOrBlank()) return false
        // Any exception from parsing is treated as "not ours".
        val uri = runCatching { Uri.parse(url) }.getOrNull() ?: return false
        val scheme = uri.scheme?.lowercase(Locale.ROOT) ?: return false
        if (scheme != "alipays") return false

        val isStartApp = (uri.host.orEmpty() + uri.path.orEmpty())
            .lowercase(Locale.ROOT)
            .contains("platformapi/startapp")
        if (!isStartApp) return false
        val activity = page.activity
        // Outside teenager mode this returns false, so the link is left to other handling.
        return TeenagerLockHelper.isTeenagerMode(activity)
    }

    /**
     * Returns true as soon as the link qualifies; the actual jump happens later in the callback,
     * which may run asynchronously.
     */
    override fun handleUrl(url: String?): Boolean {
        if (!canHandleUrl(url)) {
            return false
        }
        val activity = page.activity
        TeenagerGuard.checkUnlockRequired(activity, BIZ_ID) { needUnlock ->
            if (needUnlock) {
                // 记录待跳转信息，等待授权结果回调
                pendingUrl = url
                awaitingUnlock = true
                try {
                    TeenagerGuard.startUnlockActivity(
                        activity,
                        REQ_TEENAGER_UNLOCK,
                        REQ_HINT,
                        BIZ_ID,
                    )
                } catch (t: Throwable) {
                    // If the unlock screen can't start, pendingUrl stays set until the next result
                    // for this request code.
                    Logger.error(TAG, "start TeenagerLockActivity failed: ${t.message}")
                }
            } else {
                // 无需授权，直接跳转支付宝
                startAlipayActivity(url!!)
            }
        }
        return true
    }

    companion object {
        private const val TAG = "AlipayStartAppTeenagerGuard"
        /**
         * This code is matched in onActivityResult, so if another component used the same code,
         * its result would be handled here.
         */
        private const val REQ_TEENAGER_UNLOCK = 1001
        private const val REQ_HINT = "请输入密码进行支付操作"
        private const val BIZ_ID = "payment"
        private const val KEY_AWAITING_UNLOCK = "state_awaiting_unlock"
        private const val KEY_PENDING_URL = "state_pending_url"
    }
}
