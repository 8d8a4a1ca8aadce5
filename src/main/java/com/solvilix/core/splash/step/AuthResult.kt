package com.solvilix.core.splash.step

/** 鉴权 Step 的结果 */
enum class AuthResult {
    Success,
    NeedLogin,
    Offline,
    ApiFailed,
}
