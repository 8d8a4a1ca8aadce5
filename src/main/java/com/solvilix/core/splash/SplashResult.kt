package com.solvilix.core.splash

/**
 * 开屏流程结果
 * - [Success] 鉴权成功
 * - [NeedLogin] 需要登录
 * - [Failed] 客户端环境错误(网络/API),携带原因与提示,业务方决定 UX
 */
sealed class SplashResult {
    object Success : SplashResult()
    object NeedLogin : SplashResult()
    /**
     * The message may be null, and equality compares reason and message.
     */
    data class Failed(
        val reason: FailReason,
        val message: String?,
    ) : SplashResult()
}
