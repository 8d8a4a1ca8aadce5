/*
 * Forwards listen-scheme deep links to a separate app package by firing a view intent for the raw
 * URL, unless the running app is that package. If starting the intent throws, the user sees a
 * toast and then a market notice dialog whose confirm action opens that package's store page.
 * canHandle and handle apply the same package check and pattern, so handle gives the same answer
 * even when called without canHandle.
 */
package deeplink;

import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import app.market.MarketNoticeDialog;
import app.market.MarketUrlOpener;

import com.solvilix.lib.runtime.ui.Renderable;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ListenAppHandler extends UrlHandler {

    private static final Pattern listenPattern = Pattern.compile("^solvilix.native.app://listen/.*");

    private void promptInstall(Renderable target) {
        MarketNoticeDialog.createFor(target).show(
                () -> ListenAppHandler.openListenStore(target));
    }

    private static void openListenStore(Renderable target) {
        MarketUrlOpener.openMarket(target.getContext(), "com.solvilix.listen");
    }

    @Override
    public boolean canHandle(Renderable target, String URL) {
        return !TextUtils.equals(target.getContext().getPackageName(), "com.solvilix.listen")
                && listenPattern.matcher(URL).find();
    }

    @Override
    public boolean handle(Renderable target, String URL) {

        // 当前应用是听力，忽略此路由
        if (TextUtils.equals(target.getContext().getPackageName(), "com.solvilix.listen")) {
            return false;
        }

        Matcher m = listenPattern.matcher(URL);
        if (m.find()) {
            try {
                Uri uri = Uri.parse(URL);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                target.startActivity(intent);
            } catch (Exception e) {
                target.showToast("请先安装海星听力口语");
                promptInstall(target);
            }
            // True even after the failure branch, because showing the install prompt still counts
            // as consuming the link.
            return true;
        }
        return false;
    }
}
