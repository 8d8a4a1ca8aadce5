/*
 * Decides on each return to the foreground whether to start a log upload. onBackground stores the
 * current time in a companion AtomicLong, and onForeground reads and clears it. It then asks the
 * A/B test client for the group and passes three values to LogUploadController.shouldUpload:
 * whether the group is enabled, the current time and the stored time. When that returns true,
 * LogUploadLauncher.checkHotStartUpload runs with the activity.
 */
package app.log.upload

import android.app.Activity
import android.content.Context
import lifecycle.AppForegroundTracker
import logging.Logger
import java.util.concurrent.atomic.AtomicLong
import abtest.AbTestClient

/**
 * 热启动时判断是否需要上传应用日志
 */
class HotStartupLogger : AppForegroundTracker.ForegroundCallback {
    companion object {
        private const val TAG = "HotStartupLogUpload"
        private const val AB_TEST_ID_UPLOAD_LOG = "bbqufu"
        private const val AB_TEST_GROUP_ENABLE = "enable"
        private const val AB_TEST_GROUP_DISABLE = "disable"

        /**
         * 更新应用的 ABTest
         */
        @JvmStatic
        fun updateAbTestFromRemote(context: Context) {
            Logger.d(TAG, "updateAbTestFromRemote: updating ABTest for $AB_TEST_ID_UPLOAD_LOG")
            AbTestClient.refresh(context, AB_TEST_ID_UPLOAD_LOG)
        }

        /**
         * Zero means no background time is recorded; it lives in the companion, so every instance
         * shares one value.
         */
        private val backgroundTimeMillis: AtomicLong = AtomicLong(0)
    }

    /**
     * 记录从前台进入后台的时间，单位为毫秒
     */
    private fun recordBackgroundTime() {
        val currentTime = System.currentTimeMillis()
        backgroundTimeMillis.set(currentTime)
        Logger.d(TAG, "recordBackgroundTime: recorded background time $currentTime")
    }

    /**
     * 本次热启动是否满足上传日志的条件
     * @param backgroundTimeMillis 上次进入后台的时间，单位为毫秒
     */
    private fun shouldTriggerLogUpload(context: Context, backgroundTimeMillis: Long): Boolean {
        // The third argument is the fallback group, and upload counts as enabled only when the
        // group equals enable.
        val abTestGroup = AbTestClient.getGroup(context, AB_TEST_ID_UPLOAD_LOG, AB_TEST_GROUP_DISABLE)
        Logger.d(TAG, "shouldTriggerLogUpload: ABTest group is '$abTestGroup'")
        val shouldTriggerLogUpload = LogUploadController.shouldUpload(
            abTestGroup == AB_TEST_GROUP_ENABLE,
            System.currentTimeMillis(),
            backgroundTimeMillis,
        )
        Logger.d(TAG, "shouldTriggerLogUpload: should trigger is $shouldTriggerLogUpload")
        return shouldTriggerLogUpload
    }


    // region AppForegroundTracker.ForegroundCallback

    override fun onForeground(activity: Activity?) {
        // 一定要先重置 backgroundTime 的值
        val lastBackgroundTime = backgroundTimeMillis.getAndSet(0)
        Logger.d(TAG, "onForeground: app returned to foreground")
        if (activity == null) return
        if (shouldTriggerLogUpload(activity, lastBackgroundTime)) {
            Logger.d(TAG, "onForeground: triggering hot startup log upload")
            // 满足上传条件
            LogUploadLauncher.checkHotStartUpload(activity)
        } else {
            Logger.d(TAG, "onForeground: conditions not met, skipping log upload")
        }
    }

    override fun onBackground() {
        Logger.d(TAG, "onBackground: app moved to background")
        recordBackgroundTime()
    }

    // endregion AppForegroundTracker.ForegroundCallback
}
