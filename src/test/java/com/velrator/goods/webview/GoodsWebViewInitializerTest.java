/*
 * Checks that GoodsWebViewInitializer's registration reaches the home page. After init,
 * bootUserAgent and building GoodsHomeActivity, a document download request opened on the home web
 * view is taken by native code. The file's host is refused, so the page's last script must be a
 * failed download result for request r9 carrying the parameter error message.
 */
package com.velrator.goods.webview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import androidx.test.core.app.ApplicationProvider;

import com.solvilix.lib.webview.ProgressBayWebView;
import com.solvilix.lib.webview.WebViewTestPages;
import com.velrator.goods.R;
import com.velrator.goods.home.GoodsHomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GoodsWebViewInitializerTest {

    @Test
    public void theGoodsHandlersItRegistersAnswerTheHomePage() {
        new GoodsWebViewInitializer().init(ApplicationProvider.getApplicationContext());
        WebViewTestPages.bootUserAgent();
        GoodsHomeActivity home = Robolectric.buildActivity(GoodsHomeActivity.class).setup().get();
        ProgressBayWebView webView = home.findViewById(R.id.goods_home_webview);

        // The file URL and MIME type are encoded so each stays inside its own query parameter.
        assertTrue(WebViewTestPages.open(webView, "velrator.native.app://goods/document/download?requestId=r9"
                + "&url=" + Uri.encode("https://files.example/a.xlsx") + "&filename=a.xlsx&mimeType="
                + Uri.encode("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet")));
        assertEquals("window.nativeBridge.onGoodsDocumentDownloadResult({\"requestId\":\"r9\",\"status\":\"failed\",\"message\":\"文件下载参数无效\"})",
                WebViewTestPages.lastScript(webView));
    }
}
