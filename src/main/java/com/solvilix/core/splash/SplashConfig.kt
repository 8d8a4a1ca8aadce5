/*
 * Holds the splash screen's setup (a suspend function that picks the next Intent, overlay
 * presenters, lifecycle hooks and optional callbacks) and publishes one shared instance. install
 * stores it, either directly or when the Initializer from toInitializer runs, and a later install
 * replaces the earlier one; reading config before any install throws IllegalStateException.
 */
package com.solvilix.core.splash

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import startup.Initializer
import app.overlay.OverlayPresenter

data class SplashConfig(
    val navigationTarget: suspend (SplashResult, SplashActivity) -> Intent,
    val ads: List<OverlayPresenter> = emptyList(),
    val hooks: List<SplashHook> = emptyList(),
    val onPrivacyFirstAgreed: ((Application) -> Unit)? = null,
    /** 异常启动检测：返回非 null = 应改道的导向 Intent，null = 正常继续 */
    val abnormalStartChecker: ((Activity) -> Intent?)? = null,
) {
    /** 转换为 Initializer：init 时注册本配置 */
    fun toInitializer(): Initializer = object : Initializer {
        override fun init(context: Context) {
            // Registration happens only when init runs, not when toInitializer is called.
            SplashConfig.install(this@SplashConfig)
        }
    }

    companion object {
        /**
         * Volatile so that an install made on one thread is seen by readers on other threads.
         */
        @Volatile private var instance: SplashConfig? = null

        fun install(config: SplashConfig) {
            instance = config
        }

        val config: SplashConfig
            get() = instance ?: error(
                "SplashConfig has not been registered. " +
                    "Did the App call bootLoader.install(config.toInitializer()) in onConfigureBootLoader?",
            )
    }
}
