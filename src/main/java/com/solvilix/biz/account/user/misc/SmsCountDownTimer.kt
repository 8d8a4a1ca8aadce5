package com.solvilix.biz.account.user.misc

import com.solvilix.base.http.resp.v3.RespException
import com.solvilix.biz.account.user.single.LoginHttpException

object SmsCountDownTimer {

    /**
     * The id of the user that already holds the phone, from a 409 (conflict) answer; null for
     * any other error.
     */
    @JvmStatic
    fun parseUserId(e: Throwable): String? {
        val resp = (e as? LoginHttpException)?.resp ?: e as? RespException ?: return null
        if (resp.httpCode != 409) return null
        return resp.errorBody?.userId?.takeIf { it.isNotEmpty() }
    }
}
