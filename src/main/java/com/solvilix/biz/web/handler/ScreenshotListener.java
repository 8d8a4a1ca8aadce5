/*
 * Tells the page about screenshots by calling its onScreenCapture function. Detector registration
 * follows the host's start and stop once onPageCreated has added the lifecycle callbacks.
 * onPageDestroyed removes those callbacks, unregisters from the detector and clears the web view.
 * The class handles no bridge URLs, because canHandleUrl always returns false.
 */
package com.solvilix.biz.web.handler;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

import androidx.annotation.Nullable;

import app.activity.lifecycle.ActivityHost;

import app.webview.api.BridgeWebView;

import screenshot.ScreenshotDetector;
import screenshot.ScreenshotObserver;

public class ScreenshotListener extends WebViewListenerAdapter implements ScreenshotObserver {

    private BridgeWebView webView;
    /**
     * Taken from the activity in the constructor, so the host must have an activity at that point;
     * the same context is passed to every getInstance call.
     */
    private final Context appContext;

    private final ActivityHost.ActivityLifecycleCallbacks lifecycleCallbacks = new ActivityHost.ActivityLifecycleCallbacks() {
        @Override
        public void onStart() {
            ScreenshotDetector.getInstance(appContext).register(ScreenshotListener.this);
        }

        @Override
        public void onStop() {
            ScreenshotDetector.getInstance(appContext).unregister(ScreenshotListener.this);
        }

    };

    /**
     * @param host 宿主，见 {@link ActivityHost}
     */
    protected ScreenshotListener(ActivityHost host) {
        super(host);
        appContext = host.getActivity().getApplicationContext();
    }

    @Override
    public void onScreenshot(Uri uri) {
        if (webView != null) {
            // Posted so the script runs on the activity's UI thread. webView is checked again
            // inside because onPageDestroyed may have cleared it before the task runs.
            host.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (webView == null) {
                        return;
                    }
                    webView.executeScript("window.nativeBridge&&window.nativeBridge.onScreenCapture&&window.nativeBridge.onScreenCapture()");
                }
            });
        }
    }

    @Override
    public void onPageCreated(BridgeWebView webView, @Nullable Bundle savedInstanceState) {
        super.onPageCreated(webView, savedInstanceState);
        this.webView = webView;
        host.addCallbacks(lifecycleCallbacks);
    }

    @Override
    public void onPageDestroyed() {
        super.onPageDestroyed();
        host.removeCallbacks(lifecycleCallbacks);
        ScreenshotDetector.getInstance(appContext).unregister(this);
        webView = null;
    }

    @Override
    public boolean canHandleUrl(String url) {
        return false;
    }
}
