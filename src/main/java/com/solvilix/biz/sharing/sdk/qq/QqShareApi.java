package com.solvilix.biz.sharing.sdk.qq;

/**
 * QQ share for one page.
 */
public interface QqShareApi {

    boolean isInstalled();
}
