package com.solvilix.biz.account.user.single

/**
 * LOGIN logs the user in; BIND_EXISTING logs into an existing account only to bind a
 * third-party sign-in to it.
 */
enum class LoginMode {
    LOGIN, BIND_EXISTING
}
