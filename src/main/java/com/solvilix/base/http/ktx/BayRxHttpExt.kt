/*
 * Kotlin extensions for RxJava 1 observables: binding to an activity's lifecycle, running work on
 * the IO scheduler with results on the main scheduler, and subscribing through response handlers.
 * Each subscribeKt applies transformThread first and adapts its optional Func1 callbacks onto a
 * handler.
 */
package com.solvilix.base.http.ktx

import android.content.Context
import app.scheduler.MainSchedulers
import com.solvilix.base.http.resp.v3.RespException
import com.solvilix.base.http.resp.v3.sb.SBRespController
import com.solvilix.base.http.resp.v3.sb.SBRespHandler
import com.solvilix.biz.common.BizActivity
import com.trello.rxlifecycle.ActivityEvent
import functions2.Func1
import rx.Observable
import rx.Subscription
import rx.schedulers.Schedulers

/**
 * 绑定生命周期
 */
fun <T> Observable<T>.bindLifecycleKt(activity: BizActivity): Observable<T> {
    // Unsubscribes when the activity emits DESTROY.
    return compose(activity.bindUntilEvent(ActivityEvent.DESTROY))
}

/**
 * 订阅并实现 [SBRespHandler]
 */
fun <T> Observable<T>.subscribeKt(
    context: Context,
    success: Func1<in T, Unit>? = null,
    failure: Func1<in Throwable?, Unit>? = null,
    on401: Func1<in RespException?, Boolean>? = null,
    on427: Func1<in RespException?, Boolean>? = null
): Subscription {
    return transformThread().subscribe(SBRespController.create(context, object : SBRespHandler<T>() {
        override fun onSuccess(obj: T) {
            success?.invoke(obj)
        }

        override fun on401(e: RespException?): Boolean {
            // With no callback given, the handler's own default decides the result.
            return on401?.invoke(e) ?: super.on401(e)
        }

        override fun on427(e: RespException?): Boolean {
            return on427?.invoke(e) ?: super.on427(e)
        }

        override fun onFailure(e: Throwable?) {
            // A given failure callback replaces the default failure handling rather than adding to
            // it.
            if (failure != null) failure.invoke(e) else super.onFailure(e)
        }
    }))
}

/**
 * 调度到主线程
 */
fun <T> Observable<T>.transformThread(): Observable<T> {
    // Upstream work subscribes on the IO pool, and emissions are delivered on the main scheduler.
    return subscribeOn(Schedulers.io())
        .observeOn(MainSchedulers.get())
}


/**
 * 订阅
 */
@Deprecated("")
fun <T> Observable<T>.subscribeKt(
    success: Func1<in T, Unit>? = null,
    failure: Func1<in com.solvilix.base.http.exception.RespException?, Unit>? = null
): Subscription? {
    // Unlike the other overload, a missing callback makes that event a no-op, and failures reach
    // only the given callback.
    return transformThread().subscribe(object : com.solvilix.base.http.SBRespHandler<T>() {
        override fun onSuccess(obj: T) {
            success?.invoke(obj)
        }

        override fun onFailure(e: com.solvilix.base.http.exception.RespException?) {
            failure?.invoke(e)
        }
    })
}
