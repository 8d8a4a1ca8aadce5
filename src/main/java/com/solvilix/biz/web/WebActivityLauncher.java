package com.solvilix.biz.web;

import android.content.Context;
import android.content.Intent;

import com.solvilix.biz.web.handler.DefaultWebViewListener;

/**
 * Opens an order's payment page (the goods site's order page, with the payment info an order link
 * carried, still URL-encoded) in the app's web screen.
 */
public final class WebActivityLauncher {

    static final String ORDER_PAYMENT_URL = "https://web.storefront.example/goods-next/orders/%s/payment?payment_info=%s";

    private WebActivityLauncher() {
    }

    /**
     * @param newTask true when context is not an activity (the page then opens in a new task)
     */
    public static void launch(Context context, String orderId, String paymentInfo, boolean newTask) {
        Intent intent = new WebViewIntentBuilder(context)
                .setUrl(String.format(ORDER_PAYMENT_URL, orderId, paymentInfo))
                .setListener(DefaultWebViewListener.class)
                .build();
        if (newTask) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }
}
