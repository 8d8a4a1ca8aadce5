/*
 * Hands order payment links to a web activity, passing the order id from the path and the text
 * after payment_info= exactly as they appear in the URL, with no decoding here.
 */
package deeplink;

import com.solvilix.biz.web.WebActivityLauncher;
import com.solvilix.lib.runtime.ui.Renderable;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class OrderPaymentHandler extends UrlHandler {

    private final Pattern paymentInfoPattern = Pattern.compile("^shanbay.native.app://oc/(.+)/\\?payment_info=(.+)");

    @Override
    public boolean canHandle(Renderable target, String url) {
        return paymentInfoPattern.matcher(url).find();
    }

    @Override
    public boolean handle(Renderable target, String url) {
        Matcher m = paymentInfoPattern.matcher(url);
        if (m.find()) {
            // For .../oc/42/?payment_info=abc, orderId is 42 and paymentInfo is abc. Both groups
            // are greedy, so if the text /?payment_info= appears twice, the split happens at the
            // last occurrence.
            String orderId = m.group(1);
            String paymentInfo = m.group(2);
            WebActivityLauncher.launch(target.getContext(), orderId, paymentInfo, false);
            return true;
        }
        return false;
    }
}
