/*
 * Handles the page's shortcut/add bridge URL. It checks both query values and whether the launcher
 * can pin, builds a web-page intent that uses the default listener, and asks the launcher to pin a
 * shortcut keyed by the link. The outcome goes back to the page through a script. The WebView
 * reference only arrives in onPageCreated, so a URL handled before then can still be pinned, but
 * no answer reaches the page.
 */
package com.solvilix.biz.web.handler.shortcut;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.Nullable;
import androidx.core.content.pm.ShortcutInfoCompat;
import androidx.core.content.pm.ShortcutManagerCompat;
import androidx.core.graphics.drawable.IconCompat;

import com.solvilix.biz.web.WebViewIntentBuilder;
import com.solvilix.biz.web.handler.DefaultWebViewListener;
import com.solvilix.biz.web.handler.WebViewListenerAdapter;

import java.util.regex.Pattern;

import app.activity.lifecycle.ActivityHost;
import app.webview.api.BridgeWebView;

/**
 * shortcut/add?title=&url=: asks the launcher to pin a home-screen shortcut that opens url as a
 * web page; answers nativeBridge.onShortcutAdded(true|false) (false when the launcher cannot pin).
 */
public class ShortcutListener extends WebViewListenerAdapter {

    /**
     * Anchored only at the start, so shortcut/add followed by a query string still matches.
     */
    private static final Pattern SHORTCUT_PATTERN =
            Pattern.compile("^solvilix.native.app://shortcut/add");

    private BridgeWebView webView;

    protected ShortcutListener(ActivityHost page) {
        super(page);
    }

    @Override
    public boolean canHandleUrl(String url) {
        return url != null && SHORTCUT_PATTERN.matcher(url).find();
    }

    @Override
    public void onPageCreated(BridgeWebView webView, @Nullable Bundle savedInstanceState) {
        super.onPageCreated(webView, savedInstanceState);
        this.webView = webView;
    }

    @Override
    public boolean handleUrl(@Nullable String url) {
        if (!canHandleUrl(url)) {
            return false;
        }
        Uri uri = Uri.parse(url);
        String title = uri.getQueryParameter("title");
        String link = uri.getQueryParameter("url");
        boolean added = false;
        // A missing or empty title or url, or a launcher that cannot pin, leaves added false and
        // the page simply gets false.
        if (!TextUtils.isEmpty(title) && !TextUtils.isEmpty(link)
                && ShortcutManagerCompat.isRequestPinShortcutSupported(host.getActivity())) {
            // A shortcut intent must carry an action, so ACTION_VIEW is set after build; tapping
            // the shortcut opens link with the default listener.
            Intent intent = new WebViewIntentBuilder(host.getActivity())
                    .setUrl(link)
                    .setListener(DefaultWebViewListener.class)
                    .build()
                    .setAction(Intent.ACTION_VIEW);
            // The link doubles as the shortcut id, so asking twice for the same link gives the
            // same id; the app's own launcher icon is used as the shortcut icon.
            ShortcutInfoCompat info = new ShortcutInfoCompat.Builder(host.getActivity(), link)
                    .setShortLabel(title)
                    .setIcon(IconCompat.createWithResource(host.getActivity(),
                            host.getActivity().getApplicationInfo().icon))
                    .setIntent(intent)
                    .build();
            // True here means the request reached the launcher, not that the user accepted it; the
            // null callback means no confirmation comes back.
            added = ShortcutManagerCompat.requestPinShortcut(host.getActivity(), info, null);
        }
        if (webView != null) {
            webView.executeScript("window.nativeBridge&&window.nativeBridge.onShortcutAdded&&window.nativeBridge.onShortcutAdded(" + added + ")");
        }
        // Returns true even when pinning failed, because the URL belonged to this listener; the
        // outcome travels through the script instead.
        return true;
    }
}
