/*
 * Runs one upgrade check. The request runs on the IO scheduler with a timeout, its answer is
 * handled on the main thread, and then either the dialog is shown or onFinished is called. Once
 * the dialog is shown, its dismiss listener is the only source of onFinished, so both buttons end
 * by dismissing.
 */
package com.solvilix.core.appupdate

import android.app.Activity
import android.app.Dialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import com.solvilix.base.http.SBClient
import com.solvilix.biz.common.model.UpgradeApiInfo
import com.solvilix.biz.core.databinding.BizDialogUpgradeBinding
import logging.Logger
import retrofit2.http.GET
import rx.Observable
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers
import java.util.concurrent.TimeUnit

/**
 * Asks the server for the newest release; when it is newer than the installed version and asks to
 * alert, shows the upgrade dialog (update opens the store page). Reports onFinished once the dialog
 * is closed, or at once when there is nothing to show, the request fails or it times out.
 */
class AppUpdateChecker(context: Context) {

    interface Callback {
        fun onFinished()
    }

    internal interface UpgradeApi {
        @GET("api/v3/app/upgrade")
        fun latest(): Observable<UpgradeApiInfo>
    }

    private val appContext = context.applicationContext

    fun check(activity: Activity, timeoutMillis: Long, callback: Callback) {
        // A timeout arrives as an error, so it takes the same branch as a failed request and still
        // calls onFinished once.
        SBClient.getInstanceV3(appContext).client.create(UpgradeApi::class.java)
            .latest()
            .timeout(timeoutMillis, TimeUnit.MILLISECONDS)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ info ->
                if (info.needAlert && info.isNewVersion(appContext) && !activity.isFinishing) {
                    show(activity, info, callback)
                } else {
                    // Reached when no alert is asked for, the version is not newer, or the
                    // activity is finishing, where a dialog can no longer be shown.
                    callback.onFinished()
                }
            }, { e ->
                Logger.error(TAG, "upgrade check failed: $e")
                callback.onFinished()
            })
    }

    private fun show(activity: Activity, info: UpgradeApiInfo, callback: Callback) {
        val binding = BizDialogUpgradeBinding.inflate(activity.layoutInflater)
        binding.tvVersion.text = info.versionName
        binding.tvDate.text = info.releaseDate
        binding.tvDesc.text = info.releaseNote
        val dialog = Dialog(activity)
        dialog.setContentView(binding.root)
        // Cancel, update and back all end in a dismiss, so onFinished fires once for each shown
        // dialog.
        dialog.setOnDismissListener { callback.onFinished() }
        binding.tvCancel.setOnClickListener { dialog.dismiss() }
        binding.tvUpdate.setOnClickListener {
            try {
                // Opens the store listing for this package. With no app to handle market links,
                // the error is logged and the dialog still closes.
                activity.startActivity(Intent(Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=" + activity.packageName)))
            } catch (e: ActivityNotFoundException) {
                Logger.error(TAG, "no store app: $e")
            }
            dialog.dismiss()
        }
        dialog.show()
    }

    private companion object {
        const val TAG = "AppUpdateChecker"
    }
}
