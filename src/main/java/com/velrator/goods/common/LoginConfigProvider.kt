/*
 * Builds a new LoginConfig on each call from fixed social-login keys and the WeChat, QQ and Weibo
 * app names.
 */
package com.velrator.goods.common

import com.solvilix.biz.account.user.sdk.login.LoginConfig

/**
 * The goods app's settings for the login screens.
 */
object LoginConfigProvider {

    fun createLoginConfig(): LoginConfig =
        LoginConfig.Builder(
            "YOUR_WEIBO_APP_KEY",
            "https://api.weibo.com/oauth2/default.html",
            "all",
            "YOUR_WECHAT_APP_ID"
        )
            .setSocialAppNames("goods_wechat", "goods_qq", "goods_weibo")
            .build()
}
