/*
 * Turns pay links into a payment dialog. handle captures the query after pay/?, and
 * showPaymentDialog URL-decodes it as one string, splits it into key/value pairs held in a
 * JsonObject, and asks the PaymentService from the service locator to build a dialog from name,
 * amount and all pairs.
 */
package deeplink;

import android.widget.Toast;

import com.google.gson.JsonObject;
import com.solvilix.base.android.AppContext;
import com.solvilix.lib.runtime.ui.Renderable;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;

import dialog.PaymentDialog;
import service.ServiceLocator;
import payment.PaymentService;

public class PayLinkHandler extends UrlHandler {

    private final Pattern payPattern = Pattern.compile("^shanbay.native.app://pay/\\?(.+)");

    private void showPaymentDialog(Renderable target, String args) {
        String s = null;
        try {
            // Decoding runs before splitting, so an encoded & becomes a separator:
            // name=a%26b&amount=1 decodes to name=a&b&amount=1, giving name=a and amount=1, with
            // the lone b dropped.
            s = URLDecoder.decode(args, "utf-8");
        } catch (UnsupportedEncodingException e) {
            Toast.makeText(AppContext.get(),
                    e.getMessage(), Toast.LENGTH_SHORT).show();
            return;
        }

        JsonObject jsonObject = new JsonObject();
        String[] pairs = StringUtils.split(s, "&");
        for (String pair : pairs) {
            // The limit of 2 keeps later = signs in the value, so a=b=c stores a as b=c. Empty
            // tokens are discarded, so note= yields one element and is skipped, and a repeated key
            // keeps its last value.
            String[] arr = StringUtils.split(pair, "=", 2);
            if (arr != null && arr.length == 2) {
                jsonObject.addProperty(arr[0], arr[1]);
            }
        }
        // Without both name and amount no dialog is shown, yet handle still reports the link as
        // handled.
        if (!jsonObject.has("name") || !jsonObject.has("amount")) {
            return;
        }
        String productName = jsonObject.get("name").getAsString();
        String amount = jsonObject.get("amount").getAsString();
        PaymentService paymentService = ServiceLocator.getInstance().getService(PaymentService.class);
        PaymentDialog dialog = paymentService.createPaymentDialog(target, amount, productName, jsonObject);
        // A null dialog from the service is accepted quietly, and the link still counts as
        // handled.
        if (dialog != null) {
            dialog.show();
        }
    }

    @Override
    public boolean canHandle(Renderable target, String url) {
        return payPattern.matcher(url).find();
    }

    @Override
    public boolean handle(Renderable target, String url) {
        Matcher m = payPattern.matcher(url);
        if (m.find()) {
            String args = m.group(1);
            showPaymentDialog(target, args);
            return true;
        }
        return false;
    }
}
