/*
 * Registers two error hooks at startup, without waiting for privacy consent, that send the user to
 * login when the server rejects the session. AuthErrorHandler is added to the base HTTP layer's
 * response handling, and HttpErrorListener is set on HttpErrorHandlerHolder for Retrofit
 * HttpExceptions. Both treat 401 and 427 alike, by calling LoginHelper.login with the context they
 * were given.
 */
package com.velrator.goods.boot

import android.content.Context
import com.solvilix.base.http.resp.v3.HostEnv
import com.solvilix.base.http.resp.v3.RespException
import com.solvilix.base.http.resp.v3.sb.SBRespHandler
import com.solvilix.core.network.coroutine.HttpErrorHandlerHolder
import com.velrator.goods.common.LoginHelper
import retrofit2.HttpException
import startup.Initializer

class GoodsBootInitializer : Initializer {

    /**
     * 不受隐私策略限制，立马执行的初始化代码
     */
    override fun init(context: Context) {
        HostEnv.addSBRespHandler(context, AuthErrorHandler(context))
        HttpErrorHandlerHolder.setHandler(HttpErrorListener(context))
    }

    class HttpErrorListener(
        private val context: Context
    ) : HttpErrorHandlerHolder.HttpErrorHandler {
        /**
         * Only the login call happens here; the failed request is not retried by this listener.
         */
        override fun onUnauthorized(e: HttpException) {
            LoginHelper.login(context)
        }

        override fun onStatus427(e: HttpException) {
            LoginHelper.login(context)

        }
    }

    class AuthErrorHandler(
        private val context: Context
    ) : SBRespHandler<Any>() {

        override fun on401(throwable: RespException): Boolean {
            LoginHelper.login(context)
            // Returns true for both statuses after starting login.
            return true
        }

        override fun on427(throwable: RespException): Boolean {
            LoginHelper.login(context)
            return true
        }
    }
}
