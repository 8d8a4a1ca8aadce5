/*
 * Provides the fixed app id that the inherited callback activity requests through getAppId.
 */
package com.velrator.goods.wxapi

import com.solvilix.biz.sharing.plugin.wechat.BaseWXEntryActivity

/**
 * 微信回调 Activity。
 */
class WXEntryActivity : BaseWXEntryActivity() {
    override fun getAppId(): String = "YOUR_WECHAT_APP_ID"
}
