/*
 * Rx helpers for deep-link handlers: binding to an activity's lifecycle, IO-to-main threading, and
 * subscribing through SBRespHandler with optional success and failure callbacks.
 */
package com.solvilix.biz.app.sdk.deeplink

import android.content.Context
import app.scheduler.MainSchedulers
import com.solvilix.base.http.SBRespHandler
import com.solvilix.base.http.exception.RespException
import com.solvilix.biz.common.BizActivity
import com.trello.rxlifecycle.ActivityEvent
import rx.Observable
import rx.Subscription
import rx.schedulers.Schedulers

internal fun <T> Observable<T>.bindToActivity(context: Context): Observable<T> {
    var chain = this
    // Only BizActivity contexts are bound until DESTROY; any other context leaves the chain
    // unbound.
    if (context is BizActivity){
        chain = chain.compose(context.bindUntilEvent<T>(ActivityEvent.DESTROY))
    }
    return chain
}

internal fun <T> Observable<T>.subscribeSafely(
    success: ((T) -> Unit)? = null,
    failure: ((RespException?) -> Unit)? = null
): Subscription? {
    // observeOnMain is applied first, so both callbacks run on the main scheduler; a null callback
    // means that outcome is ignored.
    return this.observeOnMain().subscribe(object : SBRespHandler<T>() {
        override fun onSuccess(data: T) {
            success?.invoke(data)
        }
        override fun onFailure(e: RespException?) {
            failure?.invoke(e)
        }
    })
}

internal fun <T> Observable<T>.observeOnMain(): Observable<T> {
    // Work is subscribed on the Rx IO scheduler and delivered on MainSchedulers.get().
    return subscribeOn(Schedulers.io()).observeOn(MainSchedulers.get())
}
