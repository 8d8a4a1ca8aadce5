/*
 * Turns market details links into a confirmation dialog that, once accepted, opens the app store
 * for the id query parameter and passes every other query parameter along. Errors while parsing,
 * building the dialog or opening a store are only logged; the user gets no message.
 */
package deeplink;

import android.net.Uri;

import app.market.MarketNoticeDialog;
import app.market.MarketUrlOpener;

import com.solvilix.lib.runtime.ui.Renderable;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import logging.Logger;

public class MarketLinkHandler extends UrlHandler {

    private static void openMarketApp(Renderable target, String packageName, Map<String, String> args) {
        try {
            MarketUrlOpener.openMarketWithParams(target.getContext(), packageName, args);
        } catch (Exception e) {
            Logger.d("抱歉！本地没有安装应用商店");
        }
    }

    @Override
    public boolean canHandle(Renderable target, String URL) {
        return URL.startsWith("market://details?id=");
    }

    @Override
    public boolean handle(Renderable target, String URL) {
        // handle applies the prefix check itself, so a non-market URL returns false before any
        // parsing.
        if (!canHandle(target, URL)) {
            return false;
        }
        try {
            Uri uri = Uri.parse(URL);

            Map<String, String> args = new HashMap<>();
            Set<String> queryNames = uri.getQueryParameterNames();
            String packageName = uri.getQueryParameter("id");
            for (String name : queryNames) {
                if (!name.equals("id")) {
                    String val = uri.getQueryParameter(name);
                    args.put(name, val);
                }
            }
            // packageName and args are captured by the lambda and used only if the user confirms
            // the dialog.
            MarketNoticeDialog.createFor(target).show(() -> openMarketApp(target, packageName, args));
            return true;
        } catch (Exception e) {
            Logger.d("抱歉！本地没有安装应用商店");
        }
        // Reached only when an exception escaped the parsing or dialog steps above.
        return false;
    }
}
