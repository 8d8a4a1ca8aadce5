/*
 * Opens another app when a web page asks for it, falling back in steps when that fails. handleUrl
 * reads the deeplink, package and link query parameters. It tries the deeplink through an
 * ACTION_VIEW intent, then the package's launch intent, then opens link in a new web page. Finally
 * it shows a market notice dialog whose confirm action passes the package name to MarketUrlOpener.
 * The dialog is created once and reused: URL changes dismiss it, and page destruction both
 * dismisses and drops it.
 */
package com.solvilix.biz.web.handler;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.widget.Toast;

import androidx.annotation.Nullable;

import app.activity.lifecycle.ActivityHost;
import app.market.MarketNoticeDialog;
import app.market.MarketUrlOpener;

import com.solvilix.biz.web.WebViewIntentBuilder;

import java.util.regex.Pattern;

/**
 * 依次尝试打开 deeplink、启动 package 对应的应用；都失败时打开 link，没有 link 则弹出应用市场提示。
 */
public class JumpExternalAppListener extends WebViewListenerAdapter {


    /**
     * find() with a leading anchor acts as a prefix match, so a trailing path or query is allowed.
     */
    private static final Pattern EXTERNAL_JUMP_PATTERN = Pattern.compile(
            "^solvilix.native.app://external/app/jump");

    private MarketNoticeDialog jumpHelper;

    protected JumpExternalAppListener(ActivityHost host) {
        super(host);
    }

    private void openDeeplink(String deeplink) {
        try {
            // Called with the package name from showInstallDialog; failures appear as a short
            // toast with the exception message instead of being thrown.
            MarketUrlOpener.openMarket(host.getActivity(), deeplink);
        } catch (Exception ex) {
            ex.printStackTrace();
            Toast.makeText(host.getActivity(),
                    "无法打开应用，错误信息：" + ex.getMessage(),
                    Toast.LENGTH_SHORT)
                    .show();
        }
    }

    private boolean tryOpenDeeplink(String deeplink) {
        try {
            Uri uri = Uri.parse(deeplink);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            // The target is started in a fresh task, which clears any existing task for it.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            // Checks that some activity handles the intent before starting it; false lets
            // handleUrl move on to the package.
            if (host.getActivity().getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) == null) {
                return false;
            }
            host.getActivity().startActivity(intent);
            return true;
        } catch (Throwable ex) {
            return false;
        }
    }

    private boolean launchPackage(String packageName) {
        // getLaunchIntentForPackage returns null when the package is not installed or has no
        // launcher activity.
        Intent intent = host.getActivity().getPackageManager().getLaunchIntentForPackage(packageName);
        if (intent != null) {
            host.getActivity().startActivity(intent);
            return true;
        }
        return false;
    }

    private void showInstallDialog(String packageName) {
        if (jumpHelper == null) {
            jumpHelper = new MarketNoticeDialog(host.getActivity());
        }
        jumpHelper.show(() -> openDeeplink(packageName));
    }

    private void openLinkInWebView(String link) {
        // Opens the link in a new web page driven by DefaultWebViewListener.
        Intent intent = new WebViewIntentBuilder(host.getActivity())
                .setUrl(link)
                .setListener(DefaultWebViewListener.class)
                .build();
        host.getActivity().startActivity(intent);
    }

    @Override
    public boolean canHandleUrl(String url) {
        return EXTERNAL_JUMP_PATTERN.matcher(url).find();
    }

    @Override
    public void onPageDestroyed() {
        if (jumpHelper != null) {
            jumpHelper.dismiss();
        }
        jumpHelper = null;
        super.onPageDestroyed();
    }

    @Override
    public void onUrlChanged(String url) {
        // Dismisses the dialog but keeps the instance, so it can be reused.
        if (jumpHelper != null) {
            jumpHelper.dismiss();
        }
        super.onUrlChanged(url);
    }

    @Override
    public boolean handleUrl(@Nullable String url) {
        if (!EXTERNAL_JUMP_PATTERN.matcher(url).find()) {
            return false;
        }

        try {
            Uri uri = Uri.parse(url);
            String deeplink = uri.getQueryParameter("deeplink");
            String packageName = uri.getQueryParameter("package");

            if (tryOpenDeeplink(deeplink)) {
                return true;
            }

            if (launchPackage(packageName)) {
                return true;
            }

            String link = uri.getQueryParameter("link");
            // An empty link parameter still counts as present; only a missing parameter leads to
            // the install dialog.
            if (link != null) {
                openLinkInWebView(link);
            } else {
                showInstallDialog(packageName);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Toast
                    .makeText(
                            this.host.getActivity(),
                            "无法打开应用，错误信息：" + e.getMessage(),
                            Toast.LENGTH_SHORT)
                    .show();
        }
        // Returns true for every matching URL, including after a failure.
        return true;
    }
}
