/*
 * Extends the default web view listener with an in-page panel that shows the JavaScript console
 * log. The constructor registers lifecycle callbacks with the host, and most of them hand the
 * event to the matching ActivityCallbacks helper. The two menu callbacks instead inflate a debug
 * menu and toggle the panel when its log item is chosen. The constructor then inflates the panel,
 * hidden, into the web view container found by id. After each page is created, every console
 * message is formatted and appended to the panel as its own line.
 */
package com.solvilix.biz.web.debug;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;

import app.activity.lifecycle.ActivityCallbacks;
import app.activity.lifecycle.ActivityHost;
import app.res3.ActionBarIds;
import app.res3.IdRes2;
import app.res3.LayoutIds;
import app.webview.api.BridgeWebView;

import com.sensorsdata.analytics.android.autotrack.aop.SensorsDataAutoTrackHelper;
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented;
import com.solvilix.biz.web.handler.DefaultWebViewListener;
import android.webkit.ConsoleMessage;

/**
 * 对WebView提供额外的测试功能
 */

public class DebugWebViewListener extends DefaultWebViewListener {

    private TextView logView;
    private View debugView;

    protected DebugWebViewListener(ActivityHost host) {
        super(host);

        // Each forwarding method passes this anonymous callback object, not the listener, to its
        // helper, and returns the helper's result where the method has one.
        host.addCallbacks(new ActivityHost.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityResult(int requestCode, int resultCode, Intent data) {
                ActivityCallbacks.onActivityResult(this, requestCode, resultCode, data);
            }

            @Override
            public void onPostCreate(Bundle savedInstanceState) {
                ActivityCallbacks.onPostCreate(this, savedInstanceState);
            }

            @Override
            public void onSaveInstanceState(Bundle outState) {
                ActivityCallbacks.onSaveInstanceState(this, outState);
            }

            @Override
            public boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
                return ActivityCallbacks.onRequestPermissionsResult(this, requestCode, permissions, grantResults);
            }

            @Override
            public void onCreate(Intent args, Bundle savedInstanceState) {
                ActivityCallbacks.onCreate(this, args, savedInstanceState);
            }

            @Override
            @SensorsDataInstrumented
            public boolean onOptionsItemSelected(MenuItem item) {
                // debugView is read only when the item is chosen, so assigning it later in the
                // constructor is enough. The selection goes to the analytics helper on both paths,
                // and true is returned only for the log item.
                if (item.getItemId() == IdRes2.debug_webview_log) {
                    debugView.setVisibility(debugView.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
                    SensorsDataAutoTrackHelper.trackMenuItem(this, item);
                    return true;
                }
                SensorsDataAutoTrackHelper.trackMenuItem(this, item);
                return false;
            }

            @Override
            public boolean onCreateOptionsMenu(Menu menu) {
                host.getActivity().getMenuInflater().inflate(ActionBarIds.biz_actionbar_debug_webview, menu);
                return true;
            }

            @Override
            public boolean onBackPressed() {
                return ActivityCallbacks.onBackPressed(this);
            }

            @Override
            public void onDestroy() {
                ActivityCallbacks.onDestroy(this);
            }

            @Override
            public void onNewIntent(Intent intent) {
                ActivityCallbacks.onNewIntent(this, intent);
            }

            @Override
            public void onPause() {
                ActivityCallbacks.onPause(this);
            }

            @Override
            public void onResume() {
                ActivityCallbacks.onResume(this);
            }

            @Override
            public void onStart() {
                ActivityCallbacks.onStart(this);
            }

            @Override
            public void onStop() {
                ActivityCallbacks.onStop(this);
            }
        });

        // The view with id web_view is used as a ViewGroup. The panel is inflated with
        // attachToRoot false so it takes layout params from that parent, and it is hidden before
        // addView so it shows only after the menu toggle.
        ViewGroup parent = host.getActivity().findViewById(IdRes2.web_view);
        debugView = LayoutInflater.from(host.getActivity()).inflate(LayoutIds.biz_layout_debug_webview, parent, false);
        logView = debugView.findViewById(IdRes2.tv_webview_debug_log);
        debugView.setVisibility(View.GONE);
        parent.addView(debugView);
    }

    private String formatConsoleMessage(ConsoleMessage message) {
        return String.format("[%s] %s %s (line %s)", message.messageLevel().toString(), message.message(), message.sourceId(), message.lineNumber());
    }

    @Override
    public void onPageCreated(BridgeWebView webView, @Nullable Bundle savedInstanceState) {
        super.onPageCreated(webView, savedInstanceState);
        // A listener is installed for each created page. It appends every message plus a newline,
        // so the panel text keeps growing while the view lives.
        webView.setConsoleLogListener(new BridgeWebView.ConsoleLogListener() {
            @Override
            public boolean onConsoleMessage(ConsoleMessage message) {
                logView.append(formatConsoleMessage(message));
                logView.append("\n");
                return true;
            }
        });
    }
}
