/*
 * Opens the network-detect feedback page in an in-app WebView with JavaScript enabled. A plain
 * WebViewClient keeps followed links loading inside this WebView instead of handing them to a
 * browser.
 */
package com.solvilix.core.apm.network.detect

import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient
import com.solvilix.biz.common.BizActivity
import resources.R

/**
 * 网络检测反馈页：在页内打开兔小巢（txc.qq.com）反馈页，用户把检测页复制的结果粘贴到反馈里。
 */
class TxcWebPageActivity : BizActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.biz_core_activity_network_detect_txc)
        val webView = findViewById<WebView>(R.id.txc_web_view)
        webView.settings.javaScriptEnabled = true
        webView.webViewClient = WebViewClient()
        webView.loadUrl(FEEDBACK_URL)
    }

    companion object {
        /** 检测页探测的同一反馈站点。 */
        const val FEEDBACK_URL = "https://txc.qq.com/"
    }
}
