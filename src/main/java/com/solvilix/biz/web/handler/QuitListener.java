/*
 * Closes the web page on the webview/quit bridge URL unless AnchorNavigator accepts its rollback
 * query value. The close goes through Renderable.close when the activity supports it, and through
 * Activity.finish otherwise.
 */
package com.solvilix.biz.web.handler;

import android.app.Activity;
import android.net.Uri;
import android.text.TextUtils;

import androidx.annotation.Nullable;

import app.activity.lifecycle.ActivityHost;

import com.solvilix.lib.runtime.ui.Renderable;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import anchor.AnchorNavigator;

public class QuitListener extends WebViewListenerAdapter {
    private static final Pattern quitPattern = Pattern.compile("^solvilix.native.app://webview/quit$");

    protected QuitListener(ActivityHost host) {
        super(host);
    }

    /**
     * The rollback value is null when the parameter is absent, and AnchorNavigator's answer
     * decides. A parse failure returns false, so the page closes.
     */
    private boolean shouldRollback(String urlString) {
        Uri url = null;
        try {
            url = Uri.parse(urlString);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        String rollback = url.getQueryParameter("rollback");
        return AnchorNavigator.getInstance().rollback(rollback);
    }

    @Override
    public boolean canHandleUrl(String url) {
        Matcher m = quitPattern.matcher(url);
        return m.find();
    }

    @Override
    public boolean handleUrl(@Nullable String url) {

        if (TextUtils.isEmpty(url)) {
            return false;
        }
        // The pattern ends in $, so the query is cleared first: ".../webview/quit?rollback=x"
        // becomes ".../webview/quit" and matches.
        String testUrl = Uri.parse(url).buildUpon().clearQuery().build().toString();
        Matcher m = quitPattern.matcher(testUrl);
        if (m.find()) {
            if (!shouldRollback(url)) {
                Activity activity = host.getActivity();
                if (activity instanceof Renderable) {
                    ((Renderable) activity).close();
                } else {
                    host.getActivity().finish();
                }
            }
            return true;
        }
        return false;
    }
}
