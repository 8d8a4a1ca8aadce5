package com.solvilix.biz.web.handler.browser;

import android.content.Intent;
import android.net.Uri;

import androidx.annotation.Nullable;

import app.activity.lifecycle.ActivityHost;
import logging.Logger;

import com.solvilix.biz.web.handler.WebViewListenerAdapter;

import java.util.regex.Pattern;

public class BrowserOpenListener extends WebViewListenerAdapter {

    protected BrowserOpenListener(ActivityHost host) {
        super(host);
    }

    @Override
    public boolean canHandleUrl(String url) {
        return browserOpenPattern.matcher(url).find();
    }

    @Override
    public boolean handleUrl(@Nullable String url) {
        // The pattern is checked again here, so any other URL is declined with false.
        if (!canHandleUrl(url)) {
            return false;
        }

        // A missing url parameter or no activity able to view it is logged and caught; the link is
        // still reported as handled.
        try {
            Uri _uri = Uri.parse(url);
            String redirect = _uri.getQueryParameter("url");
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(redirect));
            host.getActivity().startActivity(intent);

        } catch (Exception e) {
            Logger.warn("BrowserOpenListener", "onUrlLoading: " + e.getMessage());
            e.printStackTrace();
        }
        return true;
    }

    private static final Pattern browserOpenPattern = Pattern.compile("^learningapp.native.app://browser/open");
}
