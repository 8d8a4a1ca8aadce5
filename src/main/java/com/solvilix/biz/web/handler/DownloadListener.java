/*
 * Hooks the platform WebView's download callback so that any download the page starts opens a
 * confirm dialog. Confirming hands the URL to the system with an ACTION_VIEW intent. If that
 * throws, the URL is copied to the clipboard, or shown in the toast when no clipboard service is
 * available. Both buttons report the click to SensorsDataAutoTrackHelper, and the listener never
 * claims or handles URLs itself.
 */
package com.solvilix.biz.web.handler;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;

import app.activity.lifecycle.ActivityHost;
import app.webview.api.BridgeWebView;

import com.sensorsdata.analytics.android.autotrack.aop.SensorsDataAutoTrackHelper;
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented;

/**
 * 页面开始下载时询问是否下载，下载失败时复制或提示下载地址
 */
public class DownloadListener extends WebViewListenerAdapter {

    /**
     * The host activity, captured once at construction and used for the dialog, intents, toasts
     * and clipboard.
     */
    private Activity activity;

    protected DownloadListener(ActivityHost page) {
        super(page);
        this.activity = page.getActivity();
    }

    @Override
    public boolean canHandleUrl(String url) {
        return false;
    }

    /**
     * Asks when the page starts a download (a link the web view cannot show), not after each load.
     */
    @Override
    public void onPageCreated(BridgeWebView webView, @Nullable Bundle savedInstanceState) {
        super.onPageCreated(webView, savedInstanceState);
        // Only a raw android.webkit.WebView gets the callback, and other implementations behind
        // BridgeWebView get no dialog; the download's user agent, disposition, MIME type and
        // length are ignored.
        if (webView.getRawWebView() instanceof WebView) {
            ((WebView) webView.getRawWebView()).setDownloadListener(
                    (url, userAgent, contentDisposition, mimeType, contentLength) -> showDownloadDialog(url));
        }
    }

    private void showDownloadDialog(final String url) {
        new AlertDialog.Builder(activity)
                .setTitle("是否下载该文件")
                .setPositiveButton("下载", new DialogInterface.OnClickListener() {
                    @Override
                    @SensorsDataInstrumented
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            Uri uri = Uri.parse(url);
                            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                            // A failure such as no app being able to open the URL falls to the
                            // catch, which never rethrows.
                            activity.startActivity(intent);
                        } catch (Exception e) {
                            if (copyToClipboard(url)) {
                                showToast(activity, "抱歉，无法执行下载。下载地址已复制到剪贴板。");
                            } else {
                                showToast(activity, "抱歉，无法执行下载。下载地址：" + url);
                            }
                        }
                        // Tracking runs after either outcome, outside the try.
                        SensorsDataAutoTrackHelper.trackDialog(dialog, which);
                    }
                })
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    @SensorsDataInstrumented
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        SensorsDataAutoTrackHelper.trackDialog(dialog, which);
                    }
                })
                .show();
    }

    private void showToast(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }

    private boolean copyToClipboard(String url) {
        ClipboardManager clipboard = (ClipboardManager)
                activity.getSystemService(Context.CLIPBOARD_SERVICE);
        // getSystemService can return null; the boolean tells the caller whether the URL reached
        // the clipboard.
        if (clipboard != null) {
            ClipData clip = ClipData.newPlainText("text", url);
            clipboard.setPrimaryClip(clip);
            return true;
        }
        return false;
    }
}
