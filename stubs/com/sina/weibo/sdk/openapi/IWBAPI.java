// Stand-in for the Weibo sign-in SDK's API (com.sina.weibo.sdk, not served).
package com.sina.weibo.sdk.openapi;

public interface IWBAPI {

    boolean isWBAppInstalled();
}
