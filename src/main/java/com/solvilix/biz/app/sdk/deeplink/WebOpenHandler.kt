package com.solvilix.biz.app.sdk.deeplink

import android.annotation.SuppressLint
import android.content.Intent
import android.net.Uri
import androidx.core.app.TaskStackBuilder
import com.solvilix.biz.common.BizActivity
import com.solvilix.biz.web.WebViewIntentBuilder
import com.solvilix.biz.web.handler.DefaultWebViewListener
import service.ServiceLocator
import account.AccountNavigator

/**
 *
 * 网页跳转的 deep link 处理
 *
 */
class WebOpenHandler : DeepLinkHandler {
    companion object {
        /**
         * solvilix://web/open?url=<page>
         */
        @JvmStatic
        fun isWebOpenUri(uri: Uri): Boolean {
            return uri.scheme == "solvilix" && uri.host == "web" && uri.path == "/open"
        }
    }

    @SuppressLint("CheckResult")
    private fun checkUser(activity: BizActivity, url: String) {
        // Subscribed through subscribeSafely, so the callbacks run on the main thread and stop
        // once the activity is destroyed.
        ServiceLocator
            .getInstance()
            .get(AccountNavigator::class.java)
            .getUserDetail(activity)
            .bindToActivity(activity)
            .subscribeSafely(
                success = {
                    openWebPage(activity, url)
                    activity.finish()
                },
                failure = { activity.home() } // 有error则打开首页
            )
    }

    private fun openWebPage(activity: BizActivity, url: String) {
        val targetIntent = WebViewIntentBuilder(activity)
            .setListener(DefaultWebViewListener::class.java)
            .setUrl(url)
            .build()
        // Placed beneath the web page in the started stack, so leaving the page falls back to
        // whatever handles this back-home action.
        val extraBackIntent = Intent().apply {
            action = "com.solvilix.backhome"
            data = Uri.parse("solvilix://" + activity.packageName)
        }
        val pendingIntent =
            TaskStackBuilder
                .create(activity)
                .addNextIntent(extraBackIntent)
                .addNextIntent(targetIntent)
        activity.startActivities(pendingIntent.intents)
    }

    override fun handle(activity: BizActivity, uri: Uri): Boolean {
        return if (isWebOpenUri(uri)) {
            // A link without a url parameter is reported as unhandled rather than opening an empty
            // page.
            val url = uri.getQueryParameter("url") ?: return false
            checkUser(activity, url)
            // Returns true before the user check finishes; the result is handled asynchronously.
            true
        } else {
            false
        }
    }
}
