/*
 * Opens the coins charge screen for any URL whose path contains the charge segment. canHandle
 * tests the whole URL, then the inherited handle checks that the URL parses and passes only its
 * path to handlePath, which repeats the match before launching.
 */
package deeplink;

import com.solvilix.biz.payment.ChargeActivity;
import com.solvilix.lib.runtime.ui.Renderable;

import java.util.regex.Pattern;

public class CoinsChargeHandler extends PathUrlHandler {

    private static final Pattern coinsChargePattern = Pattern.compile("/coins/charge");

    @Override
    public boolean canHandle(Renderable target, String url) {
        return coinsChargePattern.matcher(url).find();
    }

    @Override
    public boolean handlePath(Renderable target, String path) {
        if (coinsChargePattern.matcher(path).find()) {
            // The path match is repeated because handlePath is public and can be called without
            // canHandle.
            target.startActivity(ChargeActivity.createIntent(target.getContext()));
            return true;
        }
        return false;
    }
}
