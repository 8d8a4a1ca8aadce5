/*
 * Drives the goods document bridge through GoodsPage. The page opens a download URL carrying
 * requestId, url, filename and mimeType, and the test reads the resulting request from
 * Robolectric's DownloadManager shadow. It then marks the request successful, broadcasts its
 * completion and checks the script sent back to the page. The open step depends on that finished
 * download, because the view intent's data must be the download manager's URI for the file. Two
 * more cases check that a repeated filename gets a numbered destination and that a file on another
 * host queues no request.
 */
package com.velrator.goods.webview

import android.app.DownloadManager
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The page downloads a spreadsheet through DownloadManager and opens it with a chooser.
 */
@RunWith(RobolectricTestRunner::class)
class GoodsDocumentJobsTest {

    /**
     * The .xlsx MIME type; it is URI-encoded into the download URL and is also the type the
     * viewer's filter accepts.
     */
    private val xlsx = "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"

    /**
     * Uri.encode keeps the slashes and colons of the file URL and MIME type inside one query
     * parameter each. requestId defaults to r1, which the expected scripts echo.
     */
    private fun downloadUrl(url: String, requestId: String = "r1") = "velrator.native.app://goods/document/download?requestId=$requestId" +
        "&url=" + Uri.encode(url) + "&filename=a.xlsx&mimeType=" + Uri.encode(xlsx)

    @Test
    fun downloadCompletesThenOpensInAChooser() {
        val p = GoodsPage()
        assertTrue(p.open(downloadUrl("https://x.goodscdn.example/a.xlsx")))

        val dm = p.activity.getSystemService(DownloadManager::class.java)
        // Only one download has been queued, so the first row of an unfiltered query is this
        // request.
        val id = dm.query(DownloadManager.Query()).use { c ->
            assertTrue(c.moveToFirst())
            c.getLong(c.getColumnIndexOrThrow(DownloadManager.COLUMN_ID))
        }
        val request = shadowOf(dm).getRequest(id)
        assertEquals("https://x.goodscdn.example/a.xlsx", shadowOf(request).uri.toString())
        // The destination is a fixed folder followed by the requested filename.
        assertTrue(shadowOf(request).destination.toString().endsWith("/宝岛好物/a.xlsx"))
        // the download service finishes it and says so (it holds the sender permission the
        // receiver asks for)
        shadowOf(request).status = DownloadManager.STATUS_SUCCESSFUL
        p.activity.sendBroadcast(Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
            .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id), "android.permission.SEND_DOWNLOAD_COMPLETED_INTENTS")
        // The completion receiver runs on the main looper, so the looper is idled before the
        // page's answer is read.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("window.nativeBridge.onGoodsDocumentDownloadResult({\"requestId\":\"r1\",\"status\":\"success\"})",
            p.lastScript())

        // Registers an activity whose filter accepts VIEW of the xlsx type on content URIs, so a
        // matching viewer exists before the open request.
        val viewer = ComponentName("com.example.sheets", "com.example.sheets.Viewer")
        shadowOf(p.activity.packageManager).addActivityIfNotPresent(viewer)
        shadowOf(p.activity.packageManager).addIntentFilterForActivity(viewer,
            IntentFilter(Intent.ACTION_VIEW, xlsx).apply {
                addCategory(Intent.CATEGORY_DEFAULT)
                addDataScheme("content")
            })
        // The open request names only requestId r1; the file it opens is the download finished
        // under that id.
        assertTrue(p.open("velrator.native.app://goods/document/open?requestId=r1"))
        val chooser = shadowOf(p.activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The chooser carries the VIEW intent in EXTRA_INTENT, and that intent's data must be the
        // download manager's URI for the finished id.
        val view = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(dm.getUriForDownloadedFile(id), view.data)
        assertEquals("window.nativeBridge.onGoodsDocumentOpenResult({\"requestId\":\"r1\",\"status\":\"success\"})",
            p.lastScript())
    }

    @Test
    fun aSecondDownloadOfTheSameNameIsNumbered() {
        val p = GoodsPage()
        // Both requests ask for a.xlsx, under the ids r1 and r2.
        p.open(downloadUrl("https://x.goodscdn.example/a.xlsx", "r1"))
        p.open(downloadUrl("https://x.goodscdn.example/a.xlsx", "r2"))
        val dm = p.activity.getSystemService(DownloadManager::class.java)
        // Walks every queued download and collects the last path segment of each destination.
        val destinations = dm.query(DownloadManager.Query()).use { c ->
            generateSequence { if (c.moveToNext()) c.getLong(c.getColumnIndexOrThrow(DownloadManager.COLUMN_ID)) else null }
                .map { shadowOf(shadowOf(dm).getRequest(it)).destination.lastPathSegment }.toSet()
        }
        // The second file of the same name gets " (1)" before its extension, so it does not take
        // the first file's name.
        assertEquals(setOf("a.xlsx", "a (1).xlsx"), destinations)
    }

    @Test
    fun anotherHostIsRefused() {
        val p = GoodsPage()
        // open still returns true: the page's URL is handled, and the refusal comes back to the
        // page as a failed result with a message.
        assertTrue(p.open(downloadUrl("https://files.example/a.xlsx")))
        // The file on files.example is refused before any request reaches DownloadManager.
        assertEquals(0, shadowOf(p.activity.getSystemService(DownloadManager::class.java)).requestCount)
        assertEquals("window.nativeBridge.onGoodsDocumentDownloadResult({\"requestId\":\"r1\",\"status\":\"failed\",\"message\":\"文件下载参数无效\"})",
            p.lastScript())
    }
}
