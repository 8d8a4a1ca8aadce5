/*
 * Runs the splash advert's present call twice on the main dispatcher, against an ApiServer and a
 * bare Activity whose content is an empty FrameLayout. Each start adds the overlay it got to the
 * shared results list. When that overlay is showing, it also adds the outcome of showing it in the
 * container. waitFor idles the main looper between checks so that coroutine steps and server
 * responses can run. The server's image download counter shows whether the second start fetched
 * the image again.
 */
package com.solvilix.biz.advert.splash

import android.app.Activity
import android.os.Looper
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import app.overlay.FixedActivityProvider
import app.overlay.Outcome
import app.overlay.Overlay
import com.solvilix.base.http.SBClient
import com.solvilix.biz.common.utils.StorageUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import server.ApiServer

/**
 * The own splash advert over two starts: the first downloads
 * today's image and shows nothing, the next shows it from the cache without downloading again.
 */
@RunWith(RobolectricTestRunner::class)
class SolvilixAdTest {

    private lateinit var server: ApiServer
    private lateinit var activity: Activity
    private lateinit var container: FrameLayout

    @Before
    fun setUp() {
        server = ApiServer.start()
        SBClient.BASE_API_URL = server.baseUrl
        SBClient.BASE_API_V3_URL = server.baseUrl
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        StorageUtils.init(activity.application)
        container = FrameLayout(activity)
        activity.setContentView(container)
    }

    @After
    fun tearDown() = server.stop()

    /**
     * Tries at most 200 times, 25 ms apart, so about 5 seconds. Unlike LoginTestSupport.waitFor it
     * returns without failing on timeout, leaving the assertions after it to report what went
     * wrong.
     */
    private fun waitFor(check: () -> Boolean) {
        repeat(200) {
            shadowOf(Looper.getMainLooper()).idle()
            if (check()) return
            Thread.sleep(25)
        }
    }

    @Test
    fun downloadsTodaysImageOnceAndShowsItFromCacheNextStart() {
        val results = mutableListOf<Any>()
        // Each call launches a new coroutine on Dispatchers.Main, which runs on the main looper,
        // so results fills only while waitFor idles it.
        fun start() = CoroutineScope(Dispatchers.Main).launch {
            val overlay = SolvilixAd().present(FixedActivityProvider(activity))
            results.add(overlay)
            // The test expects the outcome of show only after the skip click.
            if (overlay is Overlay.Showing) results.add(overlay.show(container))
        }

        start()
        // The first start must end Hidden. The wait also requires the download to have finished
        // and today's advert to be cached.
        waitFor { results.isNotEmpty() && server.advert.imageDownloads == 1 &&
            SplashAdvertCache.getCachedSplash(activity, SplashAdvertCache.getTodayAdvertId()) != null }
        assertSame(Overlay.Hidden, results[0])
        assertNotNull(SplashAdvertCache.getCachedSplash(activity, SplashAdvertCache.getTodayAdvertId()))

        results.clear()
        start()
        waitFor { container.childCount == 1 }
        assertTrue(results[0] is Overlay.Showing)
        val skip = ArrayList<View>()
        // Finds the skip control by its content description rather than by id.
        container.findViewsWithText(skip, "skip", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION)
        // The container's single child is a FrameLayout whose first child is the ImageView holding
        // the cached image.
        assertTrue(((container.getChildAt(0) as FrameLayout).getChildAt(0) as ImageView).drawable != null)
        skip[0].performClick()
        waitFor { results.size == 2 }
        assertSame(Outcome.Confirmed, results[1])
        assertEquals(0, container.childCount)
        // Still one download in total, because the second start used the cache.
        assertEquals(1, server.advert.imageDownloads)
    }
}
