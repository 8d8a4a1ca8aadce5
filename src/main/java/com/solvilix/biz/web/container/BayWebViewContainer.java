package com.solvilix.biz.web.container;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.solvilix.biz.web.handler.WebViewListener;
import com.solvilix.lib.webview.ProgressBayWebView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import app.activity.lifecycle.ActivityHost;
import app.webview.api.BridgeWebView;
import app.webview.api.WebResourceError;
import app.webview.api.WebResourceRequest;
import app.webview.api.WebResourceResponse;
import logging.Logger;
import net.melvinor.FontResourceInterceptor;
import net.melvinor.ImageResourceInterceptor;
import webpage.WebPageContext;
import websupport.UrlInterceptor;

/**
 * Joins one page's web view, its listener and its host activity: the web view's events go to the
 * listener (a URL the page opens goes to handleUrl first), and the activity's lifecycle calls go
 * to the callbacks the handlers registered on the host.
 */
public class BayWebViewContainer {

    /**
     * Request code of the file chooser started for the page.
     */
    static final int REQUEST_FILE_CHOOSER = 0x5701;

    private final WebPageContext host;
    private final WebViewListener listener;
    private final BridgeWebView webView;
    private final boolean fileChooserEnabled;
    private final boolean videoEnabled;
    private final boolean permissionToastEnabled;

    @Nullable
    private BridgeWebView.ValueCallbackAdapter<Uri[]> fileChooserResult;
    @Nullable
    private View videoView;
    private boolean destroyed;

    private BayWebViewContainer(Builder builder) {
        this.host = builder.host;
        this.listener = builder.listener;
        this.webView = builder.webView;
        this.fileChooserEnabled = builder.fileChooserEnabled;
        this.videoEnabled = builder.videoEnabled;
        this.permissionToastEnabled = builder.permissionToastEnabled;
    }

    public BridgeWebView getWebView() {
        return webView;
    }

    public WebViewListener getListener() {
        return listener;
    }

    /**
     * Binds the web view's events to the listener, then tells the listener and the host's
     * callbacks that the page is created.
     */
    public void dispatchCreate(@Nullable Intent intent, @Nullable Bundle savedInstanceState) {
        webView.setPageLoadListener(new PageEvents());
        if (webView instanceof ProgressBayWebView) {
            final ProgressBayWebView progressView = (ProgressBayWebView) webView;
            webView.setLoadingProcessListener(progressView::setProcess);
        }
        if (fileChooserEnabled) {
            webView.setFileChooserListener(this::showFileChooser);
        }
        if (videoEnabled) {
            webView.setVideoListener(new VideoEvents());
        }
        listener.onPageCreated(webView, savedInstanceState);
        for (ActivityHost.ActivityLifecycleCallbacks callback : host.getCallbacks()) {
            callback.onCreate(intent, savedInstanceState);
        }
    }

    public void dispatchNewIntent(Intent intent) {
        for (ActivityHost.ActivityLifecycleCallbacks callback : host.getCallbacks()) {
            callback.onNewIntent(intent);
        }
    }

    public void dispatchStart() {
        for (ActivityHost.ActivityLifecycleCallbacks callback : host.getCallbacks()) {
            callback.onStart();
        }
    }

    public void dispatchResume() {
        if (webView.getRawWebView() instanceof android.webkit.WebView) {
            ((android.webkit.WebView) webView.getRawWebView()).onResume();
        }
        for (ActivityHost.ActivityLifecycleCallbacks callback : host.getCallbacks()) {
            callback.onResume();
        }
    }

    public void dispatchPause() {
        for (ActivityHost.ActivityLifecycleCallbacks callback : host.getCallbacks()) {
            callback.onPause();
        }
        if (webView.getRawWebView() instanceof android.webkit.WebView) {
            ((android.webkit.WebView) webView.getRawWebView()).onPause();
        }
    }

    public void dispatchStop() {
        for (ActivityHost.ActivityLifecycleCallbacks callback : host.getCallbacks()) {
            callback.onStop();
        }
    }

    /**
     * Callbacks first, then the listener, then the web view is released.
     */
    public void dispatchDestroy() {
        if (destroyed) {
            return;
        }
        destroyed = true;
        for (ActivityHost.ActivityLifecycleCallbacks callback : host.getCallbacks()) {
            callback.onDestroy();
        }
        listener.onPageDestroyed();
        webView.release();
    }

    public void dispatchActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        if (requestCode == REQUEST_FILE_CHOOSER) {
            deliverFileChooserResult(resultCode, data);
            return;
        }
        for (ActivityHost.ActivityLifecycleCallbacks callback : host.getCallbacks()) {
            callback.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * @return true when the back press was used here: a full-screen video closed, a callback
     * consumed it, or the page went back in its history.
     */
    public boolean dispatchBackPressed() {
        if (videoView != null) {
            hideVideo();
            return true;
        }
        for (ActivityHost.ActivityLifecycleCallbacks callback : host.getCallbacks()) {
            if (callback.onBackPressed()) {
                return true;
            }
        }
        if (webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return false;
    }

    /**
     * @return true when a callback added items to the menu.
     */
    public boolean dispatchCreateOptionsMenu(Menu menu) {
        boolean added = false;
        for (ActivityHost.ActivityLifecycleCallbacks callback : host.getCallbacks()) {
            added |= callback.onCreateOptionsMenu(menu);
        }
        return added;
    }

    public boolean dispatchOptionsItemSelected(MenuItem item) {
        for (ActivityHost.ActivityLifecycleCallbacks callback : host.getCallbacks()) {
            if (callback.onOptionsItemSelected(item)) {
                return true;
            }
        }
        return false;
    }

    public void dispatchRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
            @NonNull int[] grantResults) {
        boolean handled = false;
        for (ActivityHost.ActivityLifecycleCallbacks callback : host.getCallbacks()) {
            handled |= callback.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        if (handled && permissionToastEnabled) {
            for (int result : grantResults) {
                if (result != android.content.pm.PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(host.getActivity(), "权限被拒绝，部分功能无法使用",
                            Toast.LENGTH_SHORT).show();
                    break;
                }
            }
        }
    }

    public void dispatchSaveInstanceState(Bundle outState) {
        for (ActivityHost.ActivityLifecycleCallbacks callback : host.getCallbacks()) {
            callback.onSaveInstanceState(outState);
        }
    }

    /**
     * The saved state reaches the callbacks the way the activity hands it on after a restore,
     * through onPostCreate.
     */
    public void dispatchRestoreInstanceState(Bundle savedInstanceState) {
        for (ActivityHost.ActivityLifecycleCallbacks callback : host.getCallbacks()) {
            callback.onPostCreate(savedInstanceState);
        }
    }

    private boolean showFileChooser(View view, BridgeWebView.ValueCallbackAdapter<Uri[]> result,
            String[] acceptTypes) {
        if (fileChooserResult != null) {
            fileChooserResult.deliver(null);
        }
        fileChooserResult = result;
        Set<String> mimeTypes = new LinkedHashSet<>();
        if (acceptTypes != null) {
            for (String type : acceptTypes) {
                if (type == null) {
                    continue;
                }
                for (String part : type.split(",")) {
                    String mime = part.trim();
                    if (mime.startsWith(".")) {
                        mime = android.webkit.MimeTypeMap.getSingleton()
                                .getMimeTypeFromExtension(mime.substring(1));
                    }
                    if (!TextUtils.isEmpty(mime)) {
                        mimeTypes.add(mime);
                    }
                }
            }
        }
        boolean fallback = mimeTypes.isEmpty();
        String[] normalized = mimeTypes.toArray(new String[0]);
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT).addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType(normalized.length == 1 ? normalized[0] : "*/*");
        if (normalized.length > 1) {
            intent.putExtra(Intent.EXTRA_MIME_TYPES, normalized);
        }
        WebFileChooserLogger.logRequest(acceptTypes, normalized, fallback, intent.getAction());
        Activity activity = host.getActivity();
        try {
            activity.startActivityForResult(intent, REQUEST_FILE_CHOOSER);
            WebFileChooserLogger.logLaunchSuccess("content", intent.getAction());
        } catch (ActivityNotFoundException e) {
            Intent chooser = Intent.createChooser(intent, null);
            WebFileChooserLogger.logLaunchFailure("content", intent.getAction(), e, chooser.getAction());
            try {
                activity.startActivityForResult(chooser, REQUEST_FILE_CHOOSER);
                WebFileChooserLogger.logLaunchSuccess("chooser", chooser.getAction());
            } catch (ActivityNotFoundException e2) {
                WebFileChooserLogger.logLaunchFailure("chooser", chooser.getAction(), e2, null);
                deliverFileChooserResult(Activity.RESULT_CANCELED, null);
            }
        }
        return true;
    }

    private void deliverFileChooserResult(int resultCode, @Nullable Intent data) {
        Uri[] results = null;
        if (resultCode == Activity.RESULT_OK && data != null) {
            List<Uri> uris = new ArrayList<>();
            if (data.getClipData() != null) {
                for (int i = 0; i < data.getClipData().getItemCount(); i++) {
                    uris.add(data.getClipData().getItemAt(i).getUri());
                }
            } else if (data.getData() != null) {
                uris.add(data.getData());
            }
            results = uris.toArray(new Uri[0]);
        }
        WebFileChooserLogger.logResult(host.getActivity(), resultCode, results);
        if (fileChooserResult != null) {
            BridgeWebView.ValueCallbackAdapter<Uri[]> result = fileChooserResult;
            fileChooserResult = null;
            result.deliver(results);
        }
    }

    private void hideVideo() {
        if (videoView != null) {
            ViewGroup decor = (ViewGroup) host.getActivity().getWindow().getDecorView();
            decor.removeView(videoView);
            videoView = null;
        }
    }

    private final class VideoEvents implements BridgeWebView.VideoListener {

        @Override
        public void onShowVideo(View view) {
            hideVideo();
            videoView = view;
            ViewGroup decor = (ViewGroup) host.getActivity().getWindow().getDecorView();
            decor.addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
        }

        @Override
        public void onHideVideo() {
            hideVideo();
        }
    }

    /**
     * The web view's events in the listener's terms.
     */
    private final class PageEvents extends UrlInterceptor {

        @Override
        public boolean shouldOverrideUrlLoading(String url) {
            return !destroyed && listener.handleUrl(url);
        }

        @Override
        public void onPageStarted(String url) {
            listener.onPageStarted(webView, url);
            listener.onUrlStarted(url);
            listener.onUrlChanged(url);
            listener.onLoadingStateChanged(webView, true);
        }

        @Override
        public void onPageFinished(String url) {
            listener.onUrlFinished(url);
            listener.onLoadingStateChanged(webView, false);
        }

        @Override
        public void onReceivedError(BridgeWebView view, WebResourceRequest request,
                WebResourceError error) {
            listener.onInterceptRequest(view, request, error);
            if (request != null && request.isForMainFrame()) {
                CharSequence description = error.getDescription();
                listener.onReceivedError(view, error.getErrorCode(),
                        description != null ? description.toString() : null,
                        request.getUrl() != null ? request.getUrl().toString() : null);
            }
        }

        /**
         * Fonts and images on the hosts the two interceptors name come through the app's caching
         * client; any other request, or a failed fetch, is left to the web view.
         */
        @Override
        public WebResourceResponse interceptRequest(BridgeWebView view, WebResourceRequest request) {
            try {
                if (FontResourceInterceptor.isCacheable(request)) {
                    return FontResourceInterceptor.loadResponse(host.getActivity(), request);
                }
                if (ImageResourceInterceptor.shouldCache(request)) {
                    return ImageResourceInterceptor.loadResponse(host.getActivity(), request);
                }
            } catch (IOException e) {
                Logger.warn("BayWebViewContainer", "resource not fetched: " + e);
            }
            return null;
        }
    }

    public static class Builder {

        private final WebPageContext host;
        private final WebViewListener listener;
        private final BridgeWebView webView;
        private boolean fileChooserEnabled = true;
        private boolean videoEnabled = true;
        private boolean permissionToastEnabled = true;

        public Builder(WebPageContext host, WebViewListener listener, BridgeWebView webView) {
            this.host = host;
            this.listener = listener;
            this.webView = webView;
        }

        public Builder setFileChooserEnabled(boolean enabled) {
            this.fileChooserEnabled = enabled;
            return this;
        }

        public Builder setVideoEnabled(boolean enabled) {
            this.videoEnabled = enabled;
            return this;
        }

        public Builder setPermissionToastEnabled(boolean enabled) {
            this.permissionToastEnabled = enabled;
            return this;
        }

        public BayWebViewContainer build() {
            return new BayWebViewContainer(this);
        }
    }
}
