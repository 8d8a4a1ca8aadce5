package payment;

import com.google.gson.JsonObject;
import com.solvilix.lib.runtime.ui.Renderable;

import dialog.PaymentDialog;

/**
 * Payments the pages ask for by pay link.
 */
public interface PaymentService {

    /**
     * The dialog that pays for productName (amount in yuan); args are all of the pay link's
     * arguments. Null when the target cannot show a dialog.
     */
    PaymentDialog createPaymentDialog(Renderable target, String amount, String productName, JsonObject args);
}
