package com.velrator.goods.webview;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import androidx.test.core.app.ApplicationProvider;

import com.solvilix.lib.webview.ProgressBayWebView;
import com.solvilix.lib.webview.WebViewTestPages;
import com.velrator.goods.R;
import com.velrator.goods.home.GoodsHomeActivity;

import org.robolectric.Robolectric;

/**
 * The goods home page: GoodsWebViewInitializer has registered the goods handlers (once per
 * process, as at boot), then the home screen starts and its page calls native code.
 */
final class GoodsPage {

    private static boolean registered;

    final GoodsHomeActivity activity;
    final ProgressBayWebView webView;

    GoodsPage() {
        if (!registered) {
            new GoodsWebViewInitializer().init(ApplicationProvider.getApplicationContext());
            registered = true;
        }
        WebViewTestPages.bootUserAgent();
        activity = Robolectric.buildActivity(GoodsHomeActivity.class).setup().get();
        webView = activity.findViewById(R.id.goods_home_webview);
    }

    /** The page opens url; true when native code took it. */
    boolean open(String url) {
        return WebViewTestPages.open(webView, url);
    }

    String lastScript() {
        return WebViewTestPages.lastScript(webView);
    }

    /** A screen the page started for a result answers it. */
    void result(Intent started, int resultCode, Intent data) {
        shadowOf(activity).receiveResult(started, resultCode, data);
    }
}
