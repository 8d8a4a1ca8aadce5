/*
 * Checks the splash ad's two paths under Robolectric. With a fill, the ad view goes into the
 * container and the step's result gets its outcome once the skip control is clicked. Without a
 * fill, present returns Hidden and nothing is added. Each test starts from a cleared ad network
 * and an initialized SDK.
 */
package com.velrator.goods.advert

import android.app.Activity
import android.os.Looper
import android.view.View
import android.widget.FrameLayout
import app.overlay.FixedActivityProvider
import app.overlay.Outcome
import app.overlay.Overlay
import com.velrator.goods.boot.AdSdkInitializer
import com.windmill.sdk.StandInAdNetwork
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Drives the splash ad the way the splash's AdvertStep does: present, then show into the advert container.
 */
@RunWith(RobolectricTestRunner::class)
class GoodsToBidSplashAdTest {

    private lateinit var activity: Activity
    private lateinit var container: FrameLayout

    @Before
    fun setUp() {
        // Drops fills from any earlier test, so noFillIsHidden sees no fill.
        StandInAdNetwork.clear()
        AdSdkInitializer().initWhenPrivacyAccepted(RuntimeEnvironment.getApplication())
        // Runs the work the initializer posted to the main looper, so the sdkInitialized assertion
        // sees its effect.
        shadowOf(Looper.getMainLooper()).idle()
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        container = FrameLayout(activity)
        activity.setContentView(container)
    }

    private fun runStep(ad: GoodsToBidSplashAd, result: MutableList<Any>) {
        // Dispatchers.Main posts to the main looper, so the coroutine only runs at the idle()
        // below; show's result is added second, after the overlay.
        CoroutineScope(Dispatchers.Main).launch {
            val overlay = ad.present(FixedActivityProvider(activity))
            result.add(overlay)
            if (overlay is Overlay.Showing) result.add(overlay.show(container))
        }
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun filledAdShowsAndSplashGoesOnAfterSkip() {
        assertTrue(AdSdkInitializer.sdkInitialized)
        StandInAdNetwork.fill("YOUR_SPLASH_PLACEMENT_ID")
        val result = mutableListOf<Any>()
        runStep(GoodsToBidSplashAd(), result)

        assertTrue(result[0] is Overlay.Showing)
        assertEquals(1, container.childCount)
        val skip = ArrayList<View>()
        // Collects views whose content description contains "skip"; the test clicks the first one
        // found.
        container.findViewsWithText(skip, "skip", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION)
        skip[0].performClick()
        shadowOf(Looper.getMainLooper()).idle()

        // The click and idle let the coroutine go on, so show's outcome is now the second entry.
        assertSame(Outcome.Confirmed, result[1])
        assertEquals(0, container.childCount)
    }

    @Test
    fun noFillIsHidden() {
        val result = mutableListOf<Any>()
        runStep(GoodsToBidSplashAd(), result)
        // single() fails unless exactly one item was added, which means show was never reached.
        assertSame(Overlay.Hidden, result.single())
        assertEquals(0, container.childCount)
    }
}
