/*
 * Follows the anchor query parameter of a URL by passing it to AnchorNavigator together with the
 * host activity. It does this both when the web view's URL changes and when a URL reaches
 * handleUrl, and it never consumes a URL, so dispatch always continues past it.
 */
package com.solvilix.biz.web.handler;

import android.net.Uri;
import android.text.TextUtils;

import androidx.annotation.Nullable;

import app.activity.lifecycle.ActivityHost;

import anchor.AnchorNavigator;

/**
 * 用于处理URL中的anchor参数，跳转到指定的锚点
 */
public class AnchorListener extends WebViewListenerAdapter {

    protected AnchorListener(ActivityHost page) {
        super(page);
    }

    @Override
    public boolean canHandleUrl(String url) {
        return false;
    }


    @Override
    public void onUrlChanged(String url) {
        super.onUrlChanged(url);
        openAnchor(url);
    }

    @Override
    public boolean handleUrl(@Nullable String url) {
        openAnchor(url);
        return false;
    }

    private void openAnchor(String url) {
        if (TextUtils.isEmpty(url)) {
            return;
        }
        try {
            Uri uri = Uri.parse(url);
            String anchor = uri.getQueryParameter("anchor");
            boolean oinwvUrl = Boolean.parseBoolean(uri.getQueryParameter("bay_is_oinwv"));
            // Nothing happens without an anchor value, or when bay_is_oinwv parses as true; a
            // missing flag parses as false, and any parse or navigation failure is only printed.
            if (TextUtils.isEmpty(anchor) || oinwvUrl) {
                return;
            }
            AnchorNavigator.getInstance().navigate(page.getActivity(), anchor);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
