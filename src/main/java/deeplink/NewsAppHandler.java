/*
 * Forwards news-scheme deep links to a separate app package by firing a view intent for the raw
 * URL, unless the running app is that package. If starting the intent throws, the user sees a
 * toast and then a market notice dialog whose confirm action opens that package's store page.
 * handle repeats canHandle's package check and pattern, so both return the same answer for the
 * same URL.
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

public class NewsAppHandler extends UrlHandler {

    private static final Pattern newsPattern = Pattern.compile("^solvilix.native.app://news/.*");

    private void promptInstall(Renderable target) {
        MarketNoticeDialog.createFor(target).show(
                () -> NewsAppHandler.openNewsStore(target));
    }

    private static void openNewsStore(Renderable target) {
        MarketUrlOpener.openMarket(target.getContext(), "com.solvilix.news");
    }

    @Override
    public boolean canHandle(Renderable target, String URL) {
        return !TextUtils.equals(target.getContext().getPackageName(), "com.solvilix.news")
                && newsPattern.matcher(URL).find();
    }

    @Override
    public boolean handle(Renderable target, String URL) {

        // 当前应用是阅读，忽略此路由
        if (TextUtils.equals(target.getContext().getPackageName(), "com.solvilix.news")) {
            return false;
        }

        Matcher m = newsPattern.matcher(URL);
        if (m.find()) {
            try {
                Uri uri = Uri.parse(URL);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                target.startActivity(intent);
            } catch (Exception e) {
                target.showToast("请先安装海星阅读");
                promptInstall(target);
            }
            // True even when the launch failed, because showing the install prompt still consumes
            // the link.
            return true;
        }
        return false;
    }
}
