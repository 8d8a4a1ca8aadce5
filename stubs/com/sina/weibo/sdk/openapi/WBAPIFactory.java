// Stand-in for the Weibo sign-in SDK (com.sina.weibo.sdk, not served by a public registry): it
// checks for the Weibo app and, being a sign-in stand-in, never signs anyone in.
package com.sina.weibo.sdk.openapi;

import android.content.Context;
import android.content.pm.PackageManager;

public final class WBAPIFactory {

    private WBAPIFactory() {
    }

    public static IWBAPI createWBAPI(final Context context) {
        return () -> {
            try {
                context.getPackageManager().getPackageInfo("com.sina.weibo", 0);
                return true;
            } catch (PackageManager.NameNotFoundException e) {
                return false;
            }
        };
    }
}
