/*
 * Answers two native-scheme ad URLs from the page: can-show asks GoodsToBidInterstitialAd whether
 * an interstitial is available, and show displays it. Each answer goes back through
 * window.nativeBridge with the reqId from the URL, so the page can match it to its request.
 * Scripts go to the WebView saved by onPageCreated.
 */
package com.velrator.goods.webview

import android.net.Uri
import android.os.Bundle
import app.activity.lifecycle.ActivityHost
import app.webview.api.BridgeWebView
import com.solvilix.biz.web.handler.WebViewListenerAdapter
import com.velrator.goods.advert.GoodsToBidInterstitialAd
import org.json.JSONObject

class GoodsInterstitialWebViewListener(private val host: ActivityHost) : WebViewListenerAdapter(host) {

    private var webView: BridgeWebView? = null

    override fun canHandleUrl(url: String): Boolean {
        return url.contains("solvilix.native.app://goods/ad/interstitial/can-show") ||
            url.contains("solvilix.native.app://goods/ad/interstitial/show")
    }

    override fun onPageCreated(webView: BridgeWebView, savedInstanceState: Bundle?) {
        this.webView = webView
    }

    override fun handleUrl(url: String?): Boolean {
        if (url == null || !canHandleUrl(url)) return false

        // A missing reqId is echoed back as an empty string.
        val reqId = Uri.parse(url).getQueryParameter("reqId") ?: ""

        // can-show is checked first; any other handled URL is treated as show.
        if (url.contains("solvilix.native.app://goods/ad/interstitial/can-show")) {
            GoodsToBidInterstitialAd.canShow(host.activity.applicationContext) { canShow ->
                callNativeBridge("onInterstitialCanShow", mapOf(
                    "reqId" to reqId,
                    "canShow" to canShow
                ))
            }
        } else {
            // show gets the activity itself, while canShow uses only the application context.
            GoodsToBidInterstitialAd.show(host.activity) { result ->
                callNativeBridge("onInterstitialResult", mapOf(
                    "reqId" to reqId,
                    "result" to result
                ))
            }
        }
        return true
    }

    private fun callNativeBridge(method: String, params: Map<String, Any>) {
        // The map becomes a JSON object literal argument; before onPageCreated the call is
        // dropped.
        val script = "window.nativeBridge.$method(${JSONObject(params)})"
        webView?.evaluateJavascript(script, null)
    }
}
