/*
 * Sends the user to an app market page when the web page navigates to one of two scheme URLs,
 * running the launch through runAfterConfirm from MarketConfirmWebListener. comment_inner opens
 * the channel market and comment opens the default market.
 */
package com.solvilix.biz.web.handler;

import androidx.annotation.Nullable;

import app.activity.lifecycle.ActivityHost;
import app.market.MarketLauncher;

import java.util.regex.Pattern;

/**
 * 应用市场评价相关的处理。
 */
public class MarketCommentListener extends MarketConfirmWebListener {

    /**
     * matches() must cover the whole URL, and after "comment" it allows only nothing or text
     * starting with /, ? or #; so "…/comment?from=x" matches but "…/comment_inner" does not, which
     * keeps the two patterns disjoint.
     */
    private static final Pattern COMMENT_PATTERN =
            Pattern.compile("^solvilix.native.app://market/comment(?:[/?#].*)?$");

    private static final Pattern COMMENT_INNER_PATTERN =
            Pattern.compile("^solvilix.native.app://market/comment_inner(?:[/?#].*)?$");

    protected MarketCommentListener(ActivityHost host) {
        super(host);
    }

    private void openInnerComment() {
        MarketLauncher.launchChannelMarket(host.getActivity());
    }

    private void openComment() {
        MarketLauncher.launchDefaultMarket(host.getActivity());
    }

    @Override
    public boolean canHandleUrl(String url) {
        return COMMENT_INNER_PATTERN.matcher(url).matches()
                || COMMENT_PATTERN.matcher(url).matches();
    }

    @Override
    public boolean handleUrl(@Nullable String url) {
        if (url == null) {
            return false;
        }

        if (COMMENT_INNER_PATTERN.matcher(url).matches()) {
            runAfterConfirm(this::openInnerComment);
            return true;
        } else if (COMMENT_PATTERN.matcher(url).matches()) {
            runAfterConfirm(this::openComment);
            return true;
        }

        // URLs that match neither pattern are passed to the parent.
        return super.handleUrl(url);
    }

}
