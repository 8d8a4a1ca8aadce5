/*
 * Stand-in for the Alibaba Cloud HTTPDNS SDK (not served by any registry). Lookups go through the
 * system resolver, so every answer is marked as coming from local DNS.
 */
package com.alibaba.sdk.android.httpdns;

public interface HttpDnsCallback {
    void onHttpDnsCompleted(HTTPDNSResult result);
}
