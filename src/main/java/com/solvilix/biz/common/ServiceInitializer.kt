/*
 * Startup initializer that applies the default theme and then the night-mode setting, in that
 * order.
 */
package com.solvilix.biz.common

import android.content.Context
import com.solvilix.biz.common.utils.NightModeUtils
import theme.ThemeConfig
import startup.Initializer

/**
 *
 * 业务公用初始化代码
 *
 */
class ServiceInitializer: Initializer {
    override fun init(context: Context) {
        ThemeConfig.applyDefault()

        NightModeUtils.applyNightMode()
    }
}
