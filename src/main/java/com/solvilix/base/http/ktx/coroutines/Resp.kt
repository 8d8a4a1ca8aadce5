/*
 * Routes each value and each error of a Flow to an SBRespHandler through an SBRespLinkHandler.
 * getType sorts each upstream error into a general failure, an HTTP 401 or an HTTP 427.
 * getHandledException turns HTTP errors into a RespException carrying the code, the message and
 * the parsed error body before they are dispatched. The context-taking overload calls the
 * handler's init before collecting, while the lambda overloads wrap their callbacks in an
 * anonymous handler and delegate to the first overload.
 */
package com.solvilix.base.http.ktx.coroutines

import android.content.Context
import com.solvilix.base.http.Model
import com.solvilix.base.http.resp.v3.ErrorBody
import com.solvilix.base.http.resp.v3.RespException
import com.solvilix.base.http.resp.v3.sb.SBRespHandler
import com.solvilix.base.http.resp.v3.sb.SBRespLinkHandler
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import retrofit2.HttpException

suspend fun <T> Flow<T>.bayCollect(context: Context? = null, respHandler: SBRespHandler<T>) {
    // init runs only when a context is given, and it runs before any value is collected.
    context?.let(respHandler::init)
    val handlerList = listOf(respHandler)
    val handler = SBRespLinkHandler()
    // catch only sees exceptions thrown upstream of it, so an exception thrown while a success is
    // being handled is not routed here.
    this.catch {
        when (getType(it)) {
            2 -> {
                handler.handleFailure(getHandledException(it), handlerList)
            }
            // The cast holds because types 3 and 4 come only from an HttpException, which
            // getHandledException always turns into a RespException.
            3 -> handler.handle401(getHandledException(it) as RespException, handlerList)
            4 -> handler.handle427(getHandledException(it) as RespException, handlerList)
        }
    }.collect {
        handler.handleSuccess(it, listOf(respHandler))
    }
}

suspend fun <T> Flow<T>.bayCollect(
    context: Context,
    success: ((T) -> Unit)? = null,
    failure: ((Throwable?) -> Unit)? = null,
    on401: ((RespException?) -> Boolean)? = null,
    on427: ((RespException?) -> Boolean)? = null
) {
    bayCollect(context, object : SBRespHandler<T>() {
        override fun onSuccess(result: T) {
            success?.invoke(result)
        }

        override fun onFailure(throwable: Throwable?) {
            failure?.invoke(throwable)
        }
        // A missing callback answers false.
        override fun on401(e: RespException?): Boolean = on401?.invoke(e) ?: false
        override fun on427(e: RespException?): Boolean = on427?.invoke(e) ?: false
    })
}

suspend inline fun <reified T> Flow<T>.bayCollect(
    noinline success: ((T) -> Unit) = {},
    noinline failure: ((Throwable?) -> Unit) = {},
    noinline on401: ((RespException?) -> Boolean) = { false },
    noinline on427: ((RespException?) -> Boolean) = { false }
) {
    // No context is passed here, so the handler's init is never called.
    bayCollect(respHandler = object : SBRespHandler<T>() {
        override fun onSuccess(result: T) {
            success(result)
        }

        override fun onFailure(throwable: Throwable?) {
            failure(throwable)
        }
        override fun on401(e: RespException?): Boolean = on401.invoke(e)
        override fun on427(e: RespException?): Boolean = on427.invoke(e)
    })
}

private fun getHandledException(e: Throwable): Throwable {
    return if (e is HttpException) {
        (RespException().apply {
            httpCode = e.code()
            httpMessage = e.message()
        }).apply {
            try {
                errorBody = Model.fromJson(
                    e.response()?.errorBody()?.bytes()?.toString(Charsets.UTF_8), ErrorBody::class.java
                )
            } catch (e: Exception) {
                // errorBody stays unset when the body can't be read or parsed
            }
        }
    } else e
}

/**
 * An HttpException with code 401 gives 3 and one with 427 gives 4, while one with code 500, or a
 * non-HTTP error such as an IOException, falls through to 2.
 */
private fun getType(e: Throwable): Int {
    return when (e) {
        is HttpException -> ((e as? HttpException)?.let { ex ->
            if (ex.code() == 401) {
                3
            } else if (ex.code() == 427) {
                4
            } else null
        })
        else -> null
    } ?: 2
}
