package com.solvilix.biz.sharing.sdk.weibo;

/**
 * Weibo share for one page.
 */
public interface WeiboShareApi {

    boolean isInstalled();
}
