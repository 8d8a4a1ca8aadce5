/*
 * Dispatches a URL to an ordered chain of UrlHandler objects held in one static list and stops at
 * the first one that accepts it. tryHandle only asks canHandle. The open methods call handle and,
 * if no handler takes the URL, fall back to an in-app WebView unless drop is set. The deprecated
 * BizActivity entry points forward to these Renderable-based methods.
 */
package com.solvilix.biz.common.utils;

import android.content.Intent;

import deeplink.ListenAppHandler;
import deeplink.MarketLinkHandler;
import deeplink.NativeAppRouteHandler;
import deeplink.NewsAppHandler;
import deeplink.TrackLinkHandler;
import deeplink.UrlHandler;

import com.solvilix.biz.common.BizActivity;
import com.solvilix.biz.web.WebViewIntentBuilder;
import com.solvilix.biz.web.handler.DefaultWebViewListener;
import com.solvilix.biz.web.handler.link.ExternalLinkListener;
import com.solvilix.lib.runtime.ui.Renderable;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * url link 跳转
 */
public class LinkDispatcher {

    /**
     * Order is priority: handlers are tried from first to last, and the built-ins registered below
     * come before anything added later.
     */
    private static final List<UrlHandler> sHandlers = new ArrayList<>();

    static {
        sHandlers.add(new NativeAppRouteHandler());
        sHandlers.add(new MarketLinkHandler());
        sHandlers.add(new TrackLinkHandler());
        sHandlers.add(new NewsAppHandler());
        sHandlers.add(new ListenAppHandler());
        sHandlers.add(new ExternalLinkListener());
    }

    public static void addHandler(UrlHandler urlHandler) {
        // Appended at the end, so it only sees URLs that every built-in handler declined.
        sHandlers.add(urlHandler);
    }

    @Deprecated
    public static boolean handleLink(BizActivity activity, String url) {
        return tryHandle(activity, url);
    }

    /**
     * 尝试处理URL
     *
     * @param renderable UI坐标系层
     * @param url URL
     * @return 是否可以处理
     */
    public static boolean tryHandle(Renderable renderable, String url) {
        // Probing only; no handle method is called, so nothing is opened.
        for (UrlHandler urlHandler : sHandlers) {
            if (urlHandler.canHandle(renderable, url)) {
                return true;
            }
        }
        return false;
    }


    @Deprecated
    public static boolean openLink(BizActivity activity, String url) {
        return openLinkWithFlag(activity, url, false);
    }

    @Deprecated
    public static boolean openLinkWithFlag(BizActivity activity, String url, boolean drop) {
        return openLinkInternal(activity, url, drop);
    }

    public static boolean openLinkInRenderable(Renderable renderable, String url) {
        return openLinkInternal(renderable, url, false);
    }

    /**
     * UrlHandler 分发跳转，无处理器处理时默认用网页加载 url
     *
     * @param renderable UI 坐标系层
     * @param url 跳转 url
     * @param drop 为 true 时不回退到网页加载
     * @return 处理成功返回 true; url 为空, 或 drop 模式下无处理器处理时返回 false
     */
    public static boolean openLinkInternal(Renderable renderable, String url, boolean drop) {
        // Rejected before any handler runs, so handlers never receive a blank URL.
        if (StringUtils.isBlank(url)) {
            return false;
        }
        for (UrlHandler urlHandler : sHandlers) {
            if (urlHandler.handle(renderable, url)) {
                return true;
            }
        }
        // Example: openLinkInRenderable with a URL that no handler accepts opens it in a WebView
        // with DefaultWebViewListener and returns true.
        if (!drop) {
            Intent intentWeb = new WebViewIntentBuilder(renderable.getContext())
                    .setUrl(url)
                    .setListener(DefaultWebViewListener.class)
                    .build();
            renderable.startActivity(intentWeb);
            return true;
        } else {
            return false;
        }
    }
}
