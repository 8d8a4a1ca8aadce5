/*
 * Startup initializer whose only step is initializing the Alipay payment integration.
 */
package com.solvilix.biz.common

import android.content.Context
import app.pay.AlipayPayInitializer
import startup.Initializer

/**
 *
 * 业务模块公共初始化代码
 *
 */
class CommonInitializer: Initializer {
    override fun init(context: Context) {
        AlipayPayInitializer.initialize()
    }
}
