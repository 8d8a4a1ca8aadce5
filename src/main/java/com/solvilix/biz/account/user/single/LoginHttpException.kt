/*
 * Wraps a failed login response together with its integer code.
 */
package com.solvilix.biz.account.user.single

import com.solvilix.base.http.resp.v3.RespException

class LoginHttpException(val code: Int, val resp: RespException) : Exception(resp)
