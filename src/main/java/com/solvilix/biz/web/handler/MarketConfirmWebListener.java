package com.solvilix.biz.web.handler;

import app.activity.lifecycle.ActivityHost;
import app.market.MarketNoticeDialog;

/**
 * Base of page handlers that leave for the app market: the market opens only after the user
 * confirms the market notice.
 */
public abstract class MarketConfirmWebListener extends WebViewListenerAdapter {

    protected MarketConfirmWebListener(ActivityHost host) {
        super(host);
    }

    /**
     * Shows the notice; action runs on OK, nothing on cancel.
     */
    protected void runAfterConfirm(Runnable action) {
        new MarketNoticeDialog(host.getActivity()).show(action);
    }
}
