package com.solvilix.biz.web.handler;

import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.activity.lifecycle.ActivityHost;
import app.webview.api.BridgeWebView;
import app.webview.api.WebViewContextMenuManager;

import logging.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * 自定义webview contextmenu
 */
public class ContextMenuListener extends WebViewListenerAdapter {

    private static final Pattern MENU_PATTERN = Pattern.compile(
            "^solvilix.native.app://menuitems/set");

    /**
     * Keyed by page URL with the query cleared, so page URLs that differ only in their query share
     * one entry; it holds only requests that passed validation, and the latest one wins.
     */
    private final HashMap<String, Uri> menuUrlMap = new HashMap<>();
    private BridgeWebView webView;

    protected ContextMenuListener(ActivityHost page) {
        super(page);
    }

    @Override
    public boolean canHandleUrl(String url) {
        return MENU_PATTERN.matcher(url).find();
    }

    @Override
    public void onPageCreated(BridgeWebView webView, @Nullable Bundle savedInstanceState) {
        super.onPageCreated(webView, savedInstanceState);
        this.webView = webView;
    }

    @Override
    public void onUrlChanged(String url) {
        super.onUrlChanged(url);
        if (webView == null) {
            return;
        }
        if (TextUtils.isEmpty(url)) {
            return;
        }
        Uri uri = Uri.parse(url);
        // The query is stripped before lookup; applyMenu strips it again, so either form matches
        // the stored key.
        Uri noQuery = uri.buildUpon().clearQuery().build();
        applyMenu(noQuery.toString());
    }

    @Override
    public boolean handleUrl(@Nullable String url) {


        if (webView == null) {
            return false;
        }

        if (!canHandleUrl(url)) {
            return false;
        }

        // The menu is keyed by the web view's current URL, not by the menu URL. An invalid request
        // is still reported as handled and leaves any earlier menu in place.
        if (validateMenuParams(webView.getUrl(), url)) {
            saveMenuParams(webView.getUrl(), url);
            applyMenu(webView.getUrl());
        }
        return true;
    }

    private boolean validateMenuParams(String webviewUrl, String menuUrl) {
        if (TextUtils.isEmpty(webviewUrl)) {
            return false;
        }
        Uri uri = Uri.parse(menuUrl);
        String titleRaw = getLastQueryParam(uri, "title");
        String actionRaw = getLastQueryParam(uri, "action");
        // A request with neither title nor action passes and is stored, which effectively clears
        // the menu, because applyMenu dismisses whenever either parameter is missing.
        if (titleRaw == null && actionRaw == null) {
            Logger.info("ContextMenuListener", "param check passed. " + menuUrl);
            return true;
        }

        if ((titleRaw != null && actionRaw == null) || (titleRaw == null && actionRaw != null)) {
            Logger.error("ContextMenuListener", "params null error. " + menuUrl);
            return false;
        }

        // Counts are compared after dropping empty entries, e.g. title=A,,B&action=f,g passes as
        // two pairs while title=A,B&action=f fails.
        String[] titles = filterEmpty(titleRaw.split(","));
        String[] actions = filterEmpty(actionRaw.split(","));

        if (titles.length != actions.length) {
            Logger.error("ContextMenuListener", "params size error. " + menuUrl);
            return false;
        }

        Logger.info("ContextMenuListener", "param check passed. " + menuUrl);
        return true;
    }

    @Nullable
    private String getLastQueryParam(@NonNull Uri uri, String key) {
        List<String> paramList = uri.getQueryParameters(key);
        if (paramList.isEmpty()) {
            return null;
        }
        // With a repeated key the last occurrence wins, e.g. title=A&title=B gives B; an absent
        // key gives null.
        return paramList.get(paramList.size() - 1);
    }

    private void applyMenu(String menuUrl) {
        // 通过url匹配之前存过的配置
        Uri noQuery = Uri.parse(menuUrl).buildUpon().clearQuery().build();
        Uri menuItems = menuUrlMap.get(noQuery.toString());
        WebViewContextMenuManager contextMenuManager = webView.getWebViewContextMenuManager();
        // 无之前存过的有效配置
        if (menuItems == null || TextUtils.isEmpty(menuItems.getQuery())
                || getLastQueryParam(menuItems, "title") == null
                || getLastQueryParam(menuItems, "action") == null) {
            contextMenuManager.dismiss();
            return;
        }
        contextMenuManager.copy();
        String[] titles = getLastQueryParam(menuItems, "title").split(",");
        titles = filterEmpty(titles);
        String[] actions = getLastQueryParam(menuItems, "action").split(",");
        actions = filterEmpty(actions);
        final Map<String, String> actionMap = new HashMap<>();
        // Titles and actions pair up by position, and validation guarantees equal counts. A
        // repeated title is passed to share, and its later action overwrites the earlier one in
        // actionMap.
        for (int i = 0; i < titles.length; i++) {
            String title = titles[i];
            String action = actions[i];
            if (actionMap.containsKey(title)) {
                contextMenuManager.share(title);
            }
            contextMenuManager.setSelectedText(title);
            actionMap.put(title, action);
        }
        contextMenuManager.setTextFilter(new WebViewContextMenuManager.TextFilter() {
            @Override
            public boolean accept(String text) {
                String action = actionMap.get(text);
                webView.executeScript(action + "()");
                // Returns false for every text, after executing the mapped action string followed
                // by ().
                return false;
            }
        });
        contextMenuManager.selectAll();
    }

    /**
     * Drops null and empty strings; a null array comes back as null, and an empty one is returned
     * as is.
     */
    private String[] filterEmpty(String[] array) {
        if (array == null) {
            return null;
        }
        if (array.length == 0) {
            return array;
        }
        List<String> values = new ArrayList<>();
        for (String item : array) {
            if (!TextUtils.isEmpty(item)) {
                values.add(item);
            }
        }
        return values.toArray(new String[0]);
    }

    private void saveMenuParams(String pageUrl, String menuUrl) {
        Uri noQuery = Uri.parse(pageUrl).buildUpon().clearQuery().build();
        menuUrlMap.put(noQuery.toString(), Uri.parse(menuUrl));
    }
}
