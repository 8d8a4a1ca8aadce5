package com.solvilix.core.splash.step

/** 隐私协议 Step 的结果 */
enum class PrivacyResult {
    Agreed,
    AlreadyAgreed,
    Quit,
}
