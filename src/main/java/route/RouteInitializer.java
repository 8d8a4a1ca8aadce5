package route;

import android.content.Context;

import com.solvilix.biz.common.utils.LinkDispatcher;

import deeplink.CoinsChargeHandler;
import deeplink.OrderPaymentHandler;
import deeplink.PayLinkHandler;

import startup.Initializer;

/**
 * Adds the payment routes to the link dispatcher (its built-in list has none): pay links, the coins
 * top-up page and an order's payment page.
 */
public class RouteInitializer implements Initializer {

    @Override
    public void init(Context context) {
        LinkDispatcher.addHandler(new PayLinkHandler());
        LinkDispatcher.addHandler(new CoinsChargeHandler());
        LinkDispatcher.addHandler(new OrderPaymentHandler());
    }
}
