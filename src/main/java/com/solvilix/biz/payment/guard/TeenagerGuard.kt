/*
 * Decides whether a business flow in teenager mode must be unlocked first, and opens the unlock
 * screen. checkUnlockRequired returns false at once when teenager mode is off or the business is
 * already unlocked. Otherwise it reads the "bgasi" experiment variant on the io scheduler and
 * delivers the answer on the main scheduler. Callers then use startUnlockActivity and, in
 * onActivityResult, confirm the outcome with isTeenagerUnlocked.
 */
package com.solvilix.biz.payment.guard

import android.app.Activity
import android.content.Context
import android.text.TextUtils
import app.scheduler.MainSchedulers
import com.solvilix.base.http.resp.v3.sb.SBRespController
import com.solvilix.base.http.resp.v3.sb.SBRespHandler
import com.solvilix.biz.teenager.TeenagerLockActivity
import com.solvilix.biz.teenager.TeenagerLockHelper
import rx.schedulers.Schedulers
import abtest.AbTestClient

object TeenagerGuard {

    /**
     * 需要解锁时回调 true，已解锁或不需要守护时回调 false
     */
    @JvmStatic
    fun checkUnlockRequired(context: Context, bizId: String, callback: Callback) {
        // Both early exits call the callback synchronously on the caller's thread; only the
        // experiment path is asynchronous.
        if (!TeenagerLockHelper.isTeenagerMode(context)) {
            callback.onResult(false)
            return
        }
        if (TeenagerLockHelper.isUnlocked(context, bizId)) {
            callback.onResult(false)
            return
        }

        // A fetch failure also resolves to false, so the guard stays off whenever the variant
        // can't be read.
        AbTestClient.getVariant(context, "bgasi", "disable")
            .subscribeOn(Schedulers.io())
            .observeOn(MainSchedulers.get())
            .subscribe(
                SBRespController.create(
                    context,
                    object : SBRespHandler<String>() {
                        override fun onSuccess(data: String) {
                            // TextUtils.equals accepts null; anything other than exactly "enable",
                            // which is case-sensitive, gives false.
                            callback.onResult(TextUtils.equals("enable", data))
                        }

                        override fun onFailure(throwable: Throwable) {
                            callback.onResult(false)
                        }
                    }
                )
            )
    }

    /**
     * 当前业务是否已解锁
     */
    @JvmStatic
    fun isTeenagerUnlocked(context: Context, bizId: String): Boolean {
        return TeenagerLockHelper.isUnlocked(context, bizId)
    }

    /**
     * 统一启动解锁页面
     */
    @JvmStatic
    fun startUnlockActivity(activity: Activity, requestCode: Int, hint: String, bizId: String) {
        val intent = TeenagerLockActivity.createIntentUnlockTeenager(activity, hint, bizId)
        // The result returns to this activity's onActivityResult with requestCode, and the caller
        // has to pick it out there.
        activity.startActivityForResult(intent, requestCode)
    }

    /**
     * Declared as a fun interface so Kotlin callers can pass a lambda, as the Alipay listener
     * does.
     */
    fun interface Callback {
        fun onResult(value: Boolean)
    }
}
