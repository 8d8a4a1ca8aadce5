/*
 * Stand-in for the Alibaba Cloud HTTPDNS SDK (not served by any registry). Lookups go through the
 * system resolver, so every answer is marked as coming from local DNS.
 */
package com.alibaba.sdk.android.httpdns;

public class HTTPDNSResult {

    private final String mHost;
    private final String[] mIps;
    private final String[] mIpv6s;

    HTTPDNSResult(String host, String[] ips, String[] ipv6s) {
        mHost = host;
        mIps = ips;
        mIpv6s = ipv6s;
    }

    public String getHost() {
        return mHost;
    }

    public String[] getIps() {
        return mIps;
    }

    public String[] getIpv6s() {
        return mIpv6s;
    }

    /** Always true here: the answer comes from the system resolver. */
    public boolean isFromLocalDns() {
        return true;
    }

    /** This stand-in keeps no cache, so no answer is stale... */
    public boolean isExpired() {
        return false;
    }

    /** ...or loaded from a database. */
    public boolean isFromDB() {
        return false;
    }
}
