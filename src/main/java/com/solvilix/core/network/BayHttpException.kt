/*
 * Wraps a failed Retrofit response with a non-2xx status. It parses the error body as JSON into
 * ErrorBody so that callers can read a server-supplied message.
 */
package com.solvilix.core.network

import com.google.gson.Gson
import com.solvilix.base.http.Model
import com.solvilix.base.http.resp.v3.ErrorBody
import retrofit2.HttpException
import retrofit2.Response

/**
 * 通过非2xx状态码表示的接口请求失败，使用[BayHttpException]封装
 * */
class BayHttpException(
    response: Response<*>
) : HttpException(response) {
    /**
     * 默认从接口返回的非2xx状态码中读取错误响应
     * */
    val errorBody: ErrorBody? = kotlin.runCatching {
        // bytes() reads the error body to the end, so the body can only be parsed here once. A
        // missing body or a parse failure leaves errorBody null.
        gson.fromJson(
            this.response()?.errorBody()?.bytes()?.toString(Charsets.UTF_8),
            ErrorBody::class.java
        )
    }.getOrNull()

    /**
     * A blank or absent server message falls back to the HTTP status message from HttpException.
     */
    val errorMessage: String? = errorBody?.message?.takeIf { it.isNotBlank() } ?: message()

    companion object {
        private val gson: Gson = Model.gson()
    }
}
