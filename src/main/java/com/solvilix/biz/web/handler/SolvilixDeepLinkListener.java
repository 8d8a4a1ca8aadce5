package com.solvilix.biz.web.handler;

import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import androidx.annotation.Nullable;

import app.activity.lifecycle.ActivityHost;

/**
 * A solvilix:// link the page opens goes to the app's own deep-link screen (a VIEW intent kept
 * inside this package); when no screen of the app takes it, it is left to the next handler.
 */
public class SolvilixDeepLinkListener extends WebViewListenerAdapter {

    protected SolvilixDeepLinkListener(ActivityHost page) {
        super(page);
    }

    @Override
    public boolean canHandleUrl(String url) {
        return !TextUtils.isEmpty(url) && TextUtils.equals(Uri.parse(url).getScheme(), "solvilix");
    }

    @Override
    public boolean handleUrl(@Nullable String url) {
        if (!canHandleUrl(url)) {
            return false;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url))
                .setPackage(host.getActivity().getPackageName());
        if (intent.resolveActivity(host.getActivity().getPackageManager()) == null) {
            return false;
        }
        host.getActivity().startActivity(intent);
        return true;
    }
}
