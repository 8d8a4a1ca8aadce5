/*
 * Recognises two native-scheme links that add entries to the shared ExternalLinkManager's
 * in-memory allow list. When it is handed a web link that the manager says must leave the app, it
 * shows the leave dialog instead. canHandle and handle use the same start-anchored patterns, so a
 * match works as a prefix test on the raw URL.
 */
package com.solvilix.biz.web.handler.link;

import android.app.Activity;
import android.net.Uri;

import deeplink.UrlHandler;

import com.solvilix.lib.runtime.ui.Renderable;

import java.util.regex.Pattern;

/**
 * 用于处理在白名单外的链接，在拦截后添加进白名单中
 */
public class ExternalLinkListener extends UrlHandler {


  // 1. 添加单个白名单地址
  // 在白名单中添加参数 `url` 的地址

  // 2. 添加多个白名单地址
  // 在白名单中添加参数 `urls` 中的地址，urls 是一个逗号分隔的网址列表
  private final String addHostPrefix = "^solvilix.native.app://webview/add_whitelist_host";
  /**
   * The two prefixes differ right after "add_", so no URL matches both patterns.
   */
  private final Pattern addHostPattern = Pattern.compile(addHostPrefix);
  private final String addAllHostPrefix = "^solvilix.native.app://webview/add_all_whitelist_host";
  private final Pattern addAllHostPattern = Pattern.compile(addAllHostPrefix);

  private boolean matchesAddAllHost(String url) {
    return addAllHostPattern.matcher(url).find();
  }

  private boolean matchesAddHost(String url) {
    return addHostPattern.matcher(url).find();
  }

  @Override
  public boolean canHandle(Renderable page, String url) {
    return matchesAddHost(url) || matchesAddAllHost(url);
  }

  @Override
  public boolean handle(Renderable page, String url) {

    ExternalLinkManager externalLinkManager = ExternalLinkManager.getInstance(page.getContext());

    // For the two native links the scheme is neither http nor https, so this check returns false
    // and control falls through to the branches below.
    if (externalLinkManager.shouldOpenExternally(url)) {
      if (page.getContext() instanceof Activity) {
        externalLinkManager.showLeaveDialog((Activity) page.getContext(), url);
      }
      return true;
    }
    if (matchesAddHost(url)) {
      try {
        Uri uri = Uri.parse(url);
        String allowUrl = uri.getQueryParameter("url");
        externalLinkManager.addAllowedHost(allowUrl);
      } catch (Exception e) {
        e.printStackTrace();
      }
      // The link counts as handled even when parsing or adding fails.
      return true;
    }
    if (matchesAddAllHost(url)) {
      try {
        Uri uri = Uri.parse(url);
        String urls = uri.getQueryParameter("urls");
        if (urls != null) {
          // Pieces are split on commas and not trimmed: urls=a.example,b.example adds "a.example"
          // and "b.example", and addAllowedHost drops empty pieces.
          String[] urlArray = urls.split(",");
          for (String s : urlArray) {
            externalLinkManager.addAllowedHost(s);
          }
        }
      } catch (Exception e) {
        e.printStackTrace();
      }
      return true;
    }
    return false;
  }
}
