/*
 * Shows the storefront home page in a BayWebViewContainer built around the layout's web view.
 * onCreate builds the container and then loads the fixed home URL. Each later lifecycle,
 * new-intent, activity-result, back, permission and instance-state callback is forwarded to that
 * container. Pause, stop, destroy, activity result, permission result and restore forward to the
 * container before calling super; start, resume, new intent and save call super first.
 */
package com.velrator.goods.home

import android.content.Context
import android.content.Intent
import android.os.Bundle
import app.log.upload.HotStartupLogger
import app.log.upload.LogUploadLauncher
import com.solvilix.biz.common.BizActivity
import com.solvilix.biz.web.container.BayWebViewContainer
import com.solvilix.lib.webview.ProgressBayWebView
import com.velrator.goods.R
import com.velrator.goods.webview.GoodsNetworkErrorPage
import com.velrator.goods.webview.GoodsWebViewListener
import statusbar.StatusBarStyler
import webpage.WebPageContext

class GoodsHomeActivity : BizActivity() {

    /**
     * Assigned only in onCreate, and read by every callback below, so any of them running before
     * onCreate would throw UninitializedPropertyAccessException.
     */
    private lateinit var webViewContainer: BayWebViewContainer

    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        setContentView(R.layout.activity_goods_home)
        StatusBarStyler.style(this)
        // The home URL goes into the intent's "url" extra before dispatchCreate receives the
        // intent, and the same URL is also loaded directly after dispatchCreate.
        intent.putExtra("url", "https://web.storefront.example/goods-next/home?solvilix_immersive_mode=true")

        val page = WebPageContext(this)
        val webView = findViewById<ProgressBayWebView>(R.id.goods_home_webview)
        webView.setErrorPageProvider(GoodsNetworkErrorPage(window))
        // The listener and the container share one WebPageContext; file chooser, video and
        // permission toasts are switched off for this page.
        webViewContainer = BayWebViewContainer.Builder(
            page,
            GoodsWebViewListener(page),
            webView
        )
            .setFileChooserEnabled(false)
            .setVideoEnabled(false)
            .setPermissionToastEnabled(false)
            .build()
        webViewContainer.dispatchCreate(intent, bundle)
        webView.loadUrl("https://web.storefront.example/goods-next/home?solvilix_immersive_mode=true")

        LogUploadLauncher.checkAutoUpload(this)
        HotStartupLogger.updateAbTestFromRemote(this)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // The new intent gets the same "url" extra and is made the activity's current intent with
        // setIntent before the container receives it, so a later getIntent returns this one.
        intent.putExtra("url", "https://web.storefront.example/goods-next/home?solvilix_immersive_mode=true")
        setIntent(intent)
        webViewContainer.dispatchNewIntent(intent)
    }

    override fun onStart() {
        super.onStart()
        webViewContainer.dispatchStart()
    }

    override fun onResume() {
        super.onResume()
        webViewContainer.dispatchResume()
    }

    override fun onPause() {
        webViewContainer.dispatchPause()
        super.onPause()
    }

    override fun onStop() {
        webViewContainer.dispatchStop()
        super.onStop()
    }

    override fun onDestroy() {
        webViewContainer.dispatchDestroy()
        super.onDestroy()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        webViewContainer.dispatchActivityResult(requestCode, resultCode, data)
        super.onActivityResult(requestCode, resultCode, data)
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // When dispatchBackPressed returns true the container has taken the event; only a false
        // result falls through to the default back handling.
        if (!webViewContainer.dispatchBackPressed()) {
            super.onBackPressed()
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        webViewContainer.dispatchRequestPermissionsResult(requestCode, permissions, grantResults)
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        webViewContainer.dispatchSaveInstanceState(outState)
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        webViewContainer.dispatchRestoreInstanceState(savedInstanceState)
        super.onRestoreInstanceState(savedInstanceState)
    }

    companion object {
        /**
         * FLAG_ACTIVITY_CLEAR_TOP clears any activities above an existing instance of this screen
         * in the task.
         */
        @JvmStatic
        fun createIntent(context: Context): Intent =
            Intent(context, GoodsHomeActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
    }
}
