package com.solvilix.biz.web.snapshot;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.Nullable;

import java.io.File;

import app.webview.api.BridgeWebView;
import app.webview.plugin.SystemBridgeWebView;
import websupport.UrlInterceptor;

/**
 * Loads a page off to the side at the size asked for, captures it once it has finished loading
 * and hands the image file back. One result for both callers: RESULT_SUCCESS with the file path
 * in RESULT_INTENT_SUCCESS_FILE_PATH, or RESULT_FAILED.
 */
public class WebViewSnapshotActivity extends Activity {

    public static final int RESULT_SUCCESS = 200;
    public static final int RESULT_FAILED = 400;
    public static final String RESULT_INTENT_SUCCESS_FILE_PATH = "RESULT_INTENT_SUCCESS_FILE_PATH";

    private static final String KEY_URL = "KEY_URL";
    private static final String KEY_QUALITY = "KEY_QUALITY";
    private static final String KEY_WIDTH = "KEY_WIDTH";
    private static final String KEY_HEIGHT = "KEY_HEIGHT";
    private static final String KEY_OFFSET = "KEY_OFFSET";

    private SystemBridgeWebView webView;
    private boolean captured;

    public static Intent createIntent(Context context, String url, int quality, int width, int height) {
        return createIntent(context, url, quality, width, height, 0);
    }

    /**
     * @param quality passed on to {@link BridgeWebView#captureArea}
     * @param width   page width in px; 0 or less takes the screen's
     * @param height  page height in px; 0 or less takes the screen's
     * @param offset  how far down the page the capture starts, in px
     */
    public static Intent createIntent(Context context, String url, int quality, int width, int height,
            int offset) {
        return new Intent(context, WebViewSnapshotActivity.class)
                .putExtra(KEY_URL, url)
                .putExtra(KEY_QUALITY, quality)
                .putExtra(KEY_WIDTH, width)
                .putExtra(KEY_HEIGHT, height)
                .putExtra(KEY_OFFSET, offset);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        String url = intent.getStringExtra(KEY_URL);
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        int width = intent.getIntExtra(KEY_WIDTH, -1);
        int height = intent.getIntExtra(KEY_HEIGHT, -1);
        final int w = width > 0 ? width : metrics.widthPixels;
        final int h = height > 0 ? height : metrics.heightPixels;
        final int offset = Math.max(0, intent.getIntExtra(KEY_OFFSET, 0));
        final int quality = intent.getIntExtra(KEY_QUALITY, -1);
        if (url == null || url.isEmpty()) {
            finishWith(null);
            return;
        }

        webView = new SystemBridgeWebView(this, null);
        webView.getSettings().setJavaScriptEnabled(true);
        FrameLayout root = new FrameLayout(this);
        root.addView(webView.getView(), new FrameLayout.LayoutParams(w, h + offset));
        setContentView(root);
        webView.setPageLoadListener(new UrlInterceptor() {
            @Override
            public void onPageFinished(String finishedUrl) {
                capture(w, h, offset, quality);
            }
        });
        webView.loadUrl(url);
    }

    private void capture(int w, int h, int offset, int quality) {
        if (captured || isFinishing()) {
            return;
        }
        captured = true;
        View view = webView.getView();
        // Off screen the view may not have been laid out yet: give it the asked-for size.
        view.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(h + offset, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, w, h + offset);
        webView.captureArea(0, offset, w, h, quality, new BridgeWebView.CaptureListener() {
            @Override
            public void onCaptureSuccess(File capture) {
                finishWith(capture);
            }

            @Override
            public void onCaptureCancel() {
                finishWith(null);
            }

            @Override
            public void onCaptureError(Throwable e) {
                finishWith(null);
            }
        });
    }

    private void finishWith(@Nullable File capture) {
        if (capture != null) {
            setResult(RESULT_SUCCESS, new Intent().putExtra(RESULT_INTENT_SUCCESS_FILE_PATH,
                    capture.getAbsolutePath()));
        } else {
            setResult(RESULT_FAILED);
        }
        finish();
    }

    @Override
    protected void onDestroy() {
        if (webView != null) {
            webView.release();
        }
        super.onDestroy();
    }
}
