/*
 * Bridges RxJava 1 Observables and Retrofit errors into coroutine code. awaitResult suspends until
 * the first emission. toBayHttpException turns an HttpException into a BayHttpException after
 * optionally notifying the registered handler.
 */
package com.solvilix.core.network.coroutine

import com.solvilix.core.network.BayHttpException
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine
import retrofit2.HttpException
import rx.Observable

/**
 * Only the first value resumes the coroutine; the isActive checks keep later emissions or errors
 * from resuming twice. Completing without a value throws NoSuchElementException.
 */
suspend fun <T> Observable<T>.awaitResult(): T = suspendCancellableCoroutine { cont ->
    val subscription = subscribe(
        fun(value: T) {
            if (cont.isActive) cont.resume(value)
        },
        fun(e: Throwable) {
            if (cont.isActive) cont.resumeWithException(e)
        },
        fun() {
            if (cont.isActive) cont.resumeWithException(NoSuchElementException("the observable completed without a value"))
        }
    )
    // Cancelling the waiting coroutine unsubscribes, so the Observable no longer delivers into a
    // cancelled continuation.
    cont.invokeOnCancellation { subscription.unsubscribe() }
}

fun Throwable.toBayHttpException(
    shouldHandleUnauthorized: Boolean,
    shouldHandleStatus427: Boolean
): BayHttpException? {
    // Non-HTTP throwables and HttpExceptions without a response return null. This check is also
    // what keeps the !! below from failing.
    if (
        this !is HttpException
        || response() == null // check response
    ) {
        return null
    }

    // A handler is notified only when the caller's flag is set and a handler is registered. For
    // example, a 401 with shouldHandleUnauthorized false skips the notification but still returns
    // the wrapper.
    when (code()) {
        401 -> {
            if (shouldHandleUnauthorized) {
                HttpErrorHandlerHolder.getHandler()?.onUnauthorized(this)
            }
        }
        427 -> {
            if (shouldHandleStatus427) {
                HttpErrorHandlerHolder.getHandler()?.onStatus427(this)
            }
        }
        else -> {}
    }

    return BayHttpException(response()!!)
}
