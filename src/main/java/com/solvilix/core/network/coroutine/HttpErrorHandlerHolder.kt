/*
 * Keeps one process-wide HttpErrorHandler in an AtomicReference. Network code reports 401 and 427
 * responses to whichever handler was set last, and getHandler returns null until setHandler is
 * called.
 */
package com.solvilix.core.network.coroutine

import java.util.concurrent.atomic.AtomicReference
import retrofit2.HttpException

object HttpErrorHandlerHolder {
    interface HttpErrorHandler {
        fun onUnauthorized(exception: HttpException)
        fun onStatus427(exception: HttpException)
    }

    private val handler: AtomicReference<HttpErrorHandler> =
        AtomicReference(null)

    fun getHandler() = this.handler.get()

    fun setHandler(handler: HttpErrorHandler) =
        this.handler.set(handler)
}
