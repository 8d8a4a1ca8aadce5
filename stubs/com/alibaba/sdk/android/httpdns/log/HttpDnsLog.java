/*
 * Stand-in for the Alibaba Cloud HTTPDNS SDK (not served by any registry). Lookups go through the
 * system resolver, so every answer is marked as coming from local DNS.
 */
package com.alibaba.sdk.android.httpdns.log;

public final class HttpDnsLog {

    private static volatile boolean sEnabled;

    private HttpDnsLog() {
    }

    public static void enable(boolean enabled) {
        sEnabled = enabled;
    }
}
