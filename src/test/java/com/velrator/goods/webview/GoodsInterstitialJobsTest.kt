/*
 * Checks the page's interstitial ad bridge against a local ApiServer that answers membership.
 * Before each test the API base URLs point at that server, the ad network's fill state is cleared
 * and the ad-free benefit is set to expired. sdkReady then writes AdSdkInitializer's private
 * static flag by reflection, to choose whether the SDK counts as initialized. Each request URL
 * carries a reqId, and await polls the page's last script until it holds a given fragment, idling
 * the main looper between polls.
 */
package com.velrator.goods.webview

import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.solvilix.base.http.HttpDebugUtil
import com.velrator.goods.boot.AdSdkInitializer
import com.windmill.sdk.StandInAdNetwork
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import server.ApiServer

/**
 * The page asks whether an interstitial may show and asks to show one; the answers follow the ad
 * SDK's state, the membership API (ad-free) and the one-at-a-time gate.
 */
@RunWith(RobolectricTestRunner::class)
class GoodsInterstitialJobsTest {

    companion object {
        // one server for the class: GoodsMembershipApiService keeps the client it made first
        private lateinit var server: ApiServer

        @BeforeClass @JvmStatic
        fun startServer() {
            server = ApiServer.start()
        }

        @AfterClass @JvmStatic
        fun stopServer() {
            server.stop()
        }
    }

    @Before
    fun setUp() {
        val context = ApplicationProvider.getApplicationContext<android.content.Context>()
        HttpDebugUtil.setDebugStatus(context, true)
        HttpDebugUtil.setApiV3BaseUrl(context, server.baseUrl)
        HttpDebugUtil.setApiBaseUrl(context, server.baseUrl)
        StandInAdNetwork.clear()
        // Each test starts with ad-free expired, so membership alone does not block ads.
        server.goods.setBenefit("AD_FREE", "EXPIRED")
    }

    /** The ad SDK's init outcome (set once per process by AdSdkInitializer). */
    private fun sdkReady(ready: Boolean) {
        // The field is static, so setBoolean takes null as its target; the value lasts for the
        // process until it is set again.
        AdSdkInitializer::class.java.getDeclaredField("sdkInitialized").apply { isAccessible = true }
            .setBoolean(null, ready)
    }

    private fun GoodsPage.await(fragment: String): String {
        // Up to 500 polls of 10 ms. Only the last script is checked, so an answer that a later
        // script has replaced is not seen.
        repeat(500) {
            shadowOf(Looper.getMainLooper()).idle()
            val script = lastScript()
            if (script != null && script.contains(fragment)) return script
            Thread.sleep(10)
        }
        throw AssertionError("no $fragment; last: ${lastScript()}")
    }

    @Test
    fun cannotShowWhileTheSdkIsNotReady() {
        sdkReady(false)
        val p = GoodsPage()
        p.open("solvilix.native.app://goods/ad/interstitial/can-show?reqId=7")
        assertEquals("window.nativeBridge.onInterstitialCanShow({\"reqId\":\"7\",\"canShow\":false})",
            p.await("onInterstitialCanShow"))
    }

    @Test
    fun cannotShowToAnAdFreeMember() {
        sdkReady(true)
        val p = GoodsPage()
        p.open("solvilix.native.app://goods/ad/interstitial/can-show?reqId=1")
        // With the SDK ready and ad-free expired, the same kind of request is allowed.
        assertEquals("window.nativeBridge.onInterstitialCanShow({\"reqId\":\"1\",\"canShow\":true})",
            p.await("onInterstitialCanShow"))

        // Once the benefit is in use the next check answers false. The wait keys on reqId 7, so
        // the earlier reqId 1 answer cannot end it.
        server.goods.setBenefit("AD_FREE", "IN_USE")
        p.open("solvilix.native.app://goods/ad/interstitial/can-show?reqId=7")
        assertEquals("window.nativeBridge.onInterstitialCanShow({\"reqId\":\"7\",\"canShow\":false})",
            p.await("\"reqId\":\"7\""))
    }

    @Test
    fun showIsShownOnceAndASecondRequestIsSkipped() {
        sdkReady(true)
        // Fills the placement, so a show request has an ad ready.
        StandInAdNetwork.fill("YOUR_PLACEMENT_ID")
        val p = GoodsPage()
        p.open("solvilix.native.app://goods/ad/interstitial/show?reqId=8")
        // Waits up to about 5 seconds for the ad dialog to show; once it is showing, each
        // remaining round returns at once without idling.
        repeat(500) {
            if (ShadowDialog.getLatestDialog()?.isShowing == true) return@repeat
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        // A second show request made while the first ad is still on screen is answered as skipped.
        p.open("solvilix.native.app://goods/ad/interstitial/show?reqId=9")
        assertEquals("window.nativeBridge.onInterstitialResult({\"reqId\":\"9\",\"result\":\"skipped\"})",
            p.await("\"reqId\":\"9\""))

        // Dismissing the shown ad is what lets reqId 8 report shown, after reqId 9's skip.
        ShadowDialog.getLatestDialog().dismiss()
        assertEquals("window.nativeBridge.onInterstitialResult({\"reqId\":\"8\",\"result\":\"shown\"})",
            p.await("\"reqId\":\"8\""))
    }
}
