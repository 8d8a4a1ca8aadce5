/*
 * Opens the home screen of another app named in a native-app URL, or of the codetime app. handle
 * pulls the app name from the route, navigateToApp remaps it, and launchApp turns it into a
 * package name. launchApp then takes one of three paths: it restarts the current app at its home
 * screen when the package is its own, launches the installed package, or shows a market notice
 * dialog offering the store page when no launch intent exists.
 */
package deeplink;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;

import app.market.MarketNoticeDialog;
import app.market.MarketUrlOpener;

import com.solvilix.lib.runtime.ui.Renderable;

import navigation.IntentFactory;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class NativeAppRouteHandler extends UrlHandler {

    private static void openAppMarket(Context context, String packageName) {
        MarketUrlOpener.openMarket(context, packageName);
    }

    /**
     * The closing slash plus the $ anchor admit only bare roots such as the news/ route; deeper
     * paths like news/x do not match here. The codetime pattern instead accepts the name with or
     * without a trailing slash.
     */
    private final Pattern nativeRoutePattern = Pattern.compile("^solvilix.native.app://(words|news|listen|speak|sentence|reader|school|kaoyan|wisecards)/$");
    private final Pattern codetimePattern = Pattern.compile("^solvilix.native.app://codetime(/)?$");

    private void navigateToApp(Renderable target, String appName) {
        // The words route is served by the sentence package, so words/ and sentence/ launch the
        // same app.
        String name = "words".equals(appName) ? "sentence" : appName;
        launchApp(target, name, null);
    }

    private void launchApp(Renderable target, String appName, Bundle extras) {
        // Example: reader becomes com.solvilix.reader, while codetime maps to a package without
        // the com.solvilix prefix.
        String packageName = TextUtils.equals("codetime", appName) ? "com.codetime" : "com.solvilix." + appName;

        Context context = target.getContext();
        // 如果目标 url 所对应的应用程序就是当前应用程序，则启动主页面
        if (TextUtils.equals(packageName, context.getPackageName())) {
            Intent homeIntent = IntentFactory.createHomeIntent(context);
            if (extras != null) {
                homeIntent.putExtras(extras);
            }
            // NEW_TASK together with CLEAR_TASK discards the existing task, so the home screen
            // starts fresh instead of stacking on the current screen.
            homeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            target.startActivity(homeIntent);
            return;
        }

        final PackageManager pm = context.getPackageManager();
        // getLaunchIntentForPackage returns null when the package is absent or has no launcher
        // activity; that null selects the market prompt.
        final Intent intent = pm.getLaunchIntentForPackage(packageName);
        if (intent == null) {
            // 本地没有找到对应的应用程序
            MarketNoticeDialog.createFor(target).show(
                    () -> openAppMarket(context, packageName)
            );
        } else {
            if (extras != null) {
                intent.putExtras(extras);
            }
            target.startActivity(intent);
        }
    }

    @Override
    public boolean canHandle(Renderable target, String url) {
        return nativeRoutePattern.matcher(url).find() || codetimePattern.matcher(url).find();
    }

    @Override
    public boolean handle(Renderable target, String URL) {
        // 打开其他产品首页
        Matcher m = nativeRoutePattern.matcher(URL);
        if (m.find()) {
            navigateToApp(target, m.group(1));
            return true;
        }

        if (codetimePattern.matcher(URL).find()) {
            navigateToApp(target, "codetime");
            return true;
        }
        return false;
    }
}
