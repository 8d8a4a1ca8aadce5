/*
 * Opens the page's shortcut/add link in the home WebView and checks both the callback script and
 * the shortcut that Robolectric's ShortcutManager records as pinned.
 */
package com.velrator.goods.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.net.Uri;

import com.solvilix.lib.webview.ProgressBayWebView;
import com.solvilix.lib.webview.WebViewTestPages;
import com.velrator.goods.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Waits on an android:icon for the manifest's application: the shortcut takes the app's icon.
 */
@RunWith(RobolectricTestRunner.class)
public class GoodsHomeShortcutTest {

    @Test
    public void shortcutAddPinsAShortcutToTheWebPage() {
        WebViewTestPages.bootUserAgent();
        GoodsHomeActivity activity = Robolectric.buildActivity(GoodsHomeActivity.class).setup().get();
        ProgressBayWebView webView = activity.findViewById(R.id.goods_home_webview);
        String deals = "https://web.storefront.example/goods-next/deals";
        // The target URL is encoded so its own slashes and colon stay inside the url parameter.
        assertTrue(WebViewTestPages.open(webView, "solvilix.native.app://shortcut/add?title=Deals&url=" + Uri.encode(deals)));
        // The page is answered with true through the guarded bridge call.
        assertEquals("window.nativeBridge&&window.nativeBridge.onShortcutAdded&&window.nativeBridge.onShortcutAdded(true)",
                WebViewTestPages.lastScript(webView));
        // get(0) takes the first pinned shortcut; this test adds only one.
        ShortcutInfo pinned = activity.getSystemService(ShortcutManager.class).getPinnedShortcuts().get(0);
        assertEquals("Deals", pinned.getShortLabel().toString());
        // The shortcut's intent carries the page URL in its url extra.
        assertEquals(deals, pinned.getIntent().getStringExtra("url"));
    }
}
