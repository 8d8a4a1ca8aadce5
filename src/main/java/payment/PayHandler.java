package payment;

import android.app.Activity;

/**
 * Pays one order with a payment SDK. Blocks until the SDK answers, so it runs off the main thread;
 * returns the SDK's result string.
 */
public interface PayHandler {

    String pay(Activity activity, String paySign, boolean loading);
}
