/*
 * Installs the default web view plugin with a per-host offset config and registers three listener
 * classes. It also enables the factory feature only when the flag allows it. The host offset is
 * computed again on each getHostConfigs call, not fixed at install time.
 */
package com.velrator.goods.webview

import android.content.Context
import startup.Initializer
import display.DisplayUtils
import app.webview.WebViewFactory
import app.webview.api.WebViewPlugin
import app.webview.host.HostConfig
import app.webview.host.HostOffsetConfig
import app.webview.plugin.DefaultWebViewPlugin
import com.solvilix.biz.web.WebFeatureFlags
import com.solvilix.biz.web.handler.DefaultWebViewListener

class GoodsWebViewInitializer : Initializer {

    override fun init(context: Context) {
        WebViewFactory.getInstance().install(DefaultWebViewPlugin(), createConfigProvider(context))
        DefaultWebViewListener.registerListener(GoodsImagePickerWebViewListener::class.java)
        DefaultWebViewListener.registerListener(GoodsDocumentWebViewListener::class.java)
        DefaultWebViewListener.registerListener(GoodsInterstitialWebViewListener::class.java)
        // This only ever switches the feature on; a disabled flag leaves the factory's current
        // setting untouched.
        if (WebFeatureFlags.isEnabled(context)) {
            WebViewFactory.getInstance().setFeatureEnabled(true)
        }
    }

    private fun createConfigProvider(context: Context): WebViewPlugin.WebPluginConfig =
        GoodsWebViewConfigProvider(context)

    private class GoodsWebViewConfigProvider(
        private val context: Context,
    ) : WebViewPlugin.WebPluginConfig {

        override fun getHostConfigs(): List<HostConfig> {
            // The status bar height is divided by density and truncated: 73 at density 3.0 gives
            // 24.
            val safeMargin = (DisplayUtils.getStatusBarHeight(context) / context.resources.displayMetrics.density).toInt()
            return listOf(
                HostOffsetConfig("web.vendor.example", safeMargin),
            )
        }

        override fun getExtraParams(): Map<String, String>? = null
    }
}
