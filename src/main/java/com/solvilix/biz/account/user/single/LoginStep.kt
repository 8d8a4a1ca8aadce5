package com.solvilix.biz.account.user.single

/**
 * The steps of the login screen.
 */
enum class LoginStep {
    HOME, SMS, PASSWORD, SOCIAL_PICKER, BIND_PHONE
}
