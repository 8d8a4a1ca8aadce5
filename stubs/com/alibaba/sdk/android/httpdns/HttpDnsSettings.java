/*
 * Stand-in for the Alibaba Cloud HTTPDNS SDK (not served by any registry). Lookups go through the
 * system resolver, so every answer is marked as coming from local DNS.
 */
package com.alibaba.sdk.android.httpdns;

public final class HttpDnsSettings {

    private static volatile boolean sDailyReport = true;

    private HttpDnsSettings() {
    }

    public static void setDailyReport(boolean enabled) {
        sDailyReport = enabled;
    }
}
