/*
 * Exercises the goods image bridge end to end. DeviceGallery supplies the album photos, and before
 * each test HttpDebugUtil points the app's API base URLs at a local ApiServer whose object store
 * receives the uploads. The page opens an image URL, and the test builds the picker activity from
 * the intent the page started, drives its grid or done button, and hands the picker's result back
 * to the page. Uploads finish while the test polls, so scriptsUntil checks the RecordingWebView's
 * script list between main-looper idles. Stored objects are then decoded from the server to
 * compare their real size with the size reported to the page.
 */
package com.velrator.goods.webview

import android.app.Activity
import android.content.Intent
import android.graphics.BitmapFactory
import android.os.Looper
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import com.solvilix.base.http.HttpDebugUtil
import com.velrator.goods.R
import com.velrator.goods.photo.GoodsImagePickerActivity
import com.velrator.goods.photo.GoodsMultiImagePickerActivity
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadow.api.Shadow
import com.solvilix.lib.webview.WebViewTestPages
import server.ApiServer
import server.ObjectStoreHandler

/**
 * The page asks for images: one chosen (or edited) and uploaded, or several chosen and uploaded
 * one by one to the stand-in's object store, each outcome told to the page.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [RecordingWebView::class])
class GoodsImageJobsTest {

    /**
     * A fresh server per test, so each object store starts empty, which the batch test's object
     * count relies on.
     */
    private lateinit var server: ApiServer
    /**
     * Every uploaded URL begins with this prefix; storedSize strips it to get the object key.
     */
    private val cdn = "https://${ObjectStoreHandler.BUCKET}.conchcdn.example/"

    @Before
    fun setUp() {
        server = ApiServer.start()
        val context = ApplicationProvider.getApplicationContext<android.content.Context>()
        HttpDebugUtil.setDebugStatus(context, true)
        // Both the v3 and the plain API base URLs go to the same local server.
        HttpDebugUtil.setApiV3BaseUrl(context, server.baseUrl)
        HttpDebugUtil.setApiBaseUrl(context, server.baseUrl)
    }

    @After
    fun tearDown() {
        server.stop()
    }

    /** The scripts the page gets after the first count, up to one holding fragment. */
    private fun GoodsPage.scriptsUntil(from: Int, fragment: String): List<String> {
        // Reads the scripts through the RecordingWebView shadow of the raw web view; it is the
        // same growing list each time, so every poll sees scripts added since the last one.
        val scripts = (Shadow.extract<RecordingWebView>(WebViewTestPages.raw(webView))).scripts
        // Skipping the first from scripts means an answer sent before the step under test cannot
        // end the wait.
        waitUntil { scripts.drop(from).any { it.contains(fragment) } }
        return scripts.drop(from)
    }

    /**
     * Taken just before a step, this count becomes the from argument of scriptsUntil.
     */
    private fun GoodsPage.scriptCount() = Shadow.extract<RecordingWebView>(WebViewTestPages.raw(webView)).scripts.size

    private fun waitUntil(done: () -> Boolean) {
        // Up to 2000 rounds of 10 ms, about 20 seconds. The condition is checked before each idle,
        // so one that is already true returns at once.
        repeat(2000) {
            if (done()) return
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        throw AssertionError("timed out")
    }

    /** The album screen: the photos at these grid positions are chosen, then done. */
    private fun choose(pickerIntent: Intent, vararg positions: Int): Intent {
        // setup takes the picker through create, start and resume before its grid is waited on.
        val picker = Robolectric.buildActivity(GoodsMultiImagePickerActivity::class.java, pickerIntent).setup().get()
        val grid = picker.findViewById<RecyclerView>(R.id.goods_picker_grid)
        // Waits until the adapter lists one item per installed photo before anything is clicked.
        waitUntil { grid.adapter!!.itemCount == DeviceGallery.photos.size }
        // A fixed 1080 by 1920 measure and layout gives the grid its child views; without a
        // layout, getChildAt has no children to click.
        grid.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        grid.layout(0, 0, 1080, 1920)
        // Each position is clicked once, in the order given.
        positions.forEach { grid.getChildAt(it).performClick() }
        picker.findViewById<View>(R.id.goods_picker_done).performClick()
        // Done must end the picker with RESULT_OK; its result intent is what the caller passes on.
        assertEquals(Activity.RESULT_OK, shadowOf(picker).resultCode)
        return shadowOf(picker).resultIntent
    }

    /** The picker screen runs to its end; its result goes back to the page as the home screen passes it. */
    private fun GoodsPage.finish(picker: Activity, started: Intent) {
        // Waits for the picker to finish before its result code and intent are read.
        waitUntil { picker.isFinishing }
        result(started, shadowOf(picker).resultCode, shadowOf(picker).resultIntent)
    }

    private fun storedSize(url: String): Pair<Int, Int> {
        // The object key is the URL minus the CDN prefix; if no object is stored under that key,
        // the !! throws here.
        val bytes = server.objects.getObject(url.removePrefix(cdn))!!
        // inJustDecodeBounds reads only the image's width and height, without decoding its pixels.
        val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, options)
        return options.outWidth to options.outHeight
    }

    @Test
    fun selectedImageIsUploadedScaledAndTold() {
        DeviceGallery.install(DeviceGallery.jpeg(3000, 1500))
        val p = GoodsPage()
        assertTrue(p.open("velrator.native.app://goods/image/select?source=album&processor=web"))
        val started = shadowOf(p.activity).nextStartedActivityForResult
        assertEquals(18177, started.requestCode)
        val screen = Robolectric.buildActivity(GoodsImagePickerActivity::class.java, started.intent).setup().get()
        // The image screen starts the album picker for a result, and that picker's choice is fed
        // back to the screen.
        val album = shadowOf(screen).nextStartedActivityForResult
        shadowOf(screen).receiveResult(album.intent, Activity.RESULT_OK, choose(album.intent, 0))
        // Counted before finish, so only scripts sent after the screen finishes are searched.
        val before = p.scriptCount()
        p.finish(screen, started.intent)

        val script = p.scriptsUntil(before, "onGoodsImageSelected").last()
        // The argument of onGoodsImageSelected is parsed as JSON once the call prefix and the
        // closing parenthesis are stripped.
        val image = JSONObject(script.substringAfter("onGoodsImageSelected(").removeSuffix(")"))
        val url = image.getString("originalUrl")
        assertTrue(url, url.startsWith(cdn + "goods_media_image/") && url.endsWith(".jpg"))
        assertEquals("image/jpeg", image.getString("mimeType"))
        // The 3000 by 1500 photo comes back as 2500 by 1250, scaled by five sixths with its 2:1
        // ratio kept, and the stored object has that size too.
        assertEquals(2500 to 1250, image.getInt("width") to image.getInt("height"))
        assertEquals(2500 to 1250, storedSize(url))
    }

    @Test
    fun cancelledChoiceIsTold() {
        DeviceGallery.install(DeviceGallery.jpeg(40, 30))
        val p = GoodsPage()
        p.open("velrator.native.app://goods/image/select?source=album")
        val started = shadowOf(p.activity).nextStartedActivityForResult
        val screen = Robolectric.buildActivity(GoodsImagePickerActivity::class.java, started.intent).setup().get()
        // The album answers RESULT_CANCELED with no data, so the page is told of the cancel
        // instead of being sent an image.
        shadowOf(screen).receiveResult(shadowOf(screen).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        p.finish(screen, started.intent)
        assertEquals("window.nativeBridge.onGoodsImageSelectCancelled()", p.lastScript())
    }

    @Test
    fun editedImageComesBackAsUrl() {
        val photo = DeviceGallery.install(DeviceGallery.jpeg(400, 300)).single()
        val p = GoodsPage()
        // The edit request passes the installed photo's content URI, encoded so it fits in one
        // query parameter.
        assertTrue(p.open("velrator.native.app://goods/image/edit?url=" + android.net.Uri.encode(photo.toString())))
        val started = shadowOf(p.activity).nextStartedActivityForResult
        val screen = Robolectric.buildActivity(GoodsImagePickerActivity::class.java, started.intent).setup().get()
        val done = screen.findViewById<View>(R.id.goods_image_done)
        // Waits for done to become enabled before clicking it.
        waitUntil { done.isEnabled }
        done.performClick()
        val before = p.scriptCount()
        p.finish(screen, started.intent)

        val script = p.scriptsUntil(before, "onGoodsImageSelected").last()
        val image = JSONObject(script.substringAfter("onGoodsImageSelected(").removeSuffix(")"))
        // An edit reports its result under url, where a selection uses originalUrl.
        val url = image.getString("url")
        assertTrue(url, url.startsWith(cdn))
        // The reported size must match the decoded size of the uploaded object.
        assertEquals(storedSize(url), image.getInt("width") to image.getInt("height"))
    }

    @Test
    fun batchUploadsEachImageAndReportsTheCounts() {
        // The middle entry is plain text, so it cannot be processed as an image, while the two
        // JPEGs on either side can.
        DeviceGallery.install(DeviceGallery.jpeg(60, 40), "not an image".toByteArray(), DeviceGallery.jpeg(80, 40))
        val p = GoodsPage()
        assertTrue(p.open("velrator.native.app://goods/image/select?source=album&processor=web&count=3&requestId=b1"))
        val started = shadowOf(p.activity).nextStartedActivityForResult
        // With count=3 the page starts the multi-image picker directly, not the single image
        // screen.
        assertEquals(GoodsMultiImagePickerActivity::class.java.name, started.intent.component!!.className)
        val chosen = choose(started.intent, 0, 1, 2)
        val before = p.scriptCount()
        // The chosen intent goes straight back to the page, with no image screen in between.
        p.result(started.intent, Activity.RESULT_OK, chosen)

        val scripts = p.scriptsUntil(before, "onGoodsImagesUploadCompleted")
        // The first answer announces the total before any upload result.
        assertEquals("window.nativeBridge.onGoodsImagesSelected({\"requestId\":\"b1\",\"total\":3})", scripts.first())
        val results = scripts.filter { it.contains("onGoodsImageUploadResult") }
            .map { JSONObject(it.substringAfter("(").removeSuffix(")")) }
            .associateBy { it.getInt("index") }
        // Results are keyed by their index field, not by the order they arrive in, and each of the
        // three indexes must have one.
        assertEquals(setOf(0, 1, 2), results.keys)
        // grid position 1 is the middle photo: the file that is no image
        assertEquals("failed", results.getValue(1).getString("status"))
        assertEquals("图片处理失败，请重试", results.getValue(1).getString("message"))
        for (index in listOf(0, 2)) {
            assertEquals("uploaded", results.getValue(index).getString("status"))
            val image = results.getValue(index).getJSONObject("image")
            assertEquals(image.getInt("width") to image.getInt("height"), storedSize(image.getString("originalUrl")))
        }
        // Only the two good images reached the object store; the failed one stored nothing.
        assertEquals(2, server.objects.objects.size)
        // The final answer sums the outcomes: 3 in total, 2 uploaded and 1 failed.
        assertEquals("window.nativeBridge.onGoodsImagesUploadCompleted({\"requestId\":\"b1\",\"total\":3,\"successCount\":2,\"failedCount\":1})",
            scripts.last())
    }
}
