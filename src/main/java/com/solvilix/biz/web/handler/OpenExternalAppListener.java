/*
 * Opens another app from a bridge URL whose link query parameter is either a package name or a
 * URL. A package-style link is started through the package manager's launch intent, and any other
 * link becomes an ACTION_VIEW intent. When either path fails, a reusable MarketNoticeDialog is
 * shown, and its action opens the market query parameter. The dialog is dismissed on URL change
 * and on page destroy.
 */
package com.solvilix.biz.web.handler;

import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import androidx.annotation.Nullable;

import app.activity.lifecycle.ActivityHost;

import app.market.MarketNoticeDialog;
import app.market.MarketUrlOpener;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class OpenExternalAppListener extends WebViewListenerAdapter {

    private static final Pattern openAppPattern = Pattern
            .compile("^solvilix.native.app://external/app/open");
    private static final Pattern packageNamePattern = Pattern.compile(
            "^([A-Za-z]{1}[A-Za-z\\d_]*\\.)+[A-Za-z][A-Za-z\\d_]*$");

    /**
     * Created on first use and then reused; set back to null in onPageDestroyed.
     */
    private MarketNoticeDialog marketDialog;

    protected OpenExternalAppListener(ActivityHost host) {
        super(host);
    }

    @Override
    public boolean canHandleUrl(String url) {
        Matcher m = openAppPattern.matcher(url);
        return m.find();
    }

    @Override
    public void onPageDestroyed() {
        if (marketDialog != null) {
            marketDialog.dismiss();
        }
        marketDialog = null;
        super.onPageDestroyed();
    }

    @Override
    public void onUrlChanged(String url) {
        if (marketDialog != null) {
            marketDialog.dismiss();
        }
        super.onUrlChanged(url);
    }

    @Override
    public boolean handleUrl(@Nullable String urlString) {
        Uri url = Uri.parse(urlString);
        Matcher m = openAppPattern.matcher(urlString);
        if (!m.find()) {
            return false;
        }

        final String link = url.getQueryParameter("link");
        final String market = url.getQueryParameter("market");

        try {
            // A missing link parameter makes matcher throw, which lands in the catch below and
            // shows the toast.
            if (packageNamePattern.matcher(link).find()) {
                if (!launchByPackage(link)) {
                    showMarketDialog(market);
                }
            } else {
                if (!openByScheme(link)) {
                    showMarketDialog(market);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(host.getActivity(), "无法打开应用，错误信息：" + e.getMessage(), Toast.LENGTH_SHORT)
                    .show();
        }
        // Returns true even after a failure, so a matching bridge URL is always consumed.
        return true;
    }

    private void openMarket(String market) {
        try {
            MarketUrlOpener.openMarket(host.getActivity(), market);
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(host.getActivity(), "无法打开应用，错误信息：" + e.getMessage(),
                    Toast.LENGTH_SHORT).show();
        }
    }

    private boolean openByScheme(String url) {
        try {
            Uri uri = Uri.parse(url);
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            intent.setData(new Uri.Builder().scheme(uri.getScheme())
                    .authority(uri.getAuthority()).build());
            host.getActivity().startActivity(intent);
            return true;
        } catch (Throwable t) {
            return false;
        }
    }

    private boolean launchByPackage(String packageName) {
        Intent intent = host.getActivity().getPackageManager()
                .getLaunchIntentForPackage(packageName);
        // The package manager returns null when the package is not installed or has no launchable
        // activity, which also leads to the market dialog.
        if (intent != null) {
            host.getActivity().startActivity(intent);
            return true;
        }
        return false;
    }

    private void showMarketDialog(final String marketUrl) {
        if (marketDialog == null) {
            marketDialog = new MarketNoticeDialog(host.getActivity());
        }
        marketDialog.show(() -> openMarket(marketUrl));
    }
}
