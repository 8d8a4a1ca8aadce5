/*
 * Stand-in for the Alibaba Cloud HTTPDNS SDK (not served by any registry). Lookups go through the
 * system resolver, so every answer is marked as coming from local DNS.
 */
package com.alibaba.sdk.android.httpdns;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class HttpDns {

    private static final Map<String, HttpDnsService> SERVICES = new ConcurrentHashMap<>();

    private HttpDns() {
    }

    public static void init(String accountId, InitConfig config) {
        SERVICES.put(accountId, new SystemResolverService(config));
    }

    /** The service of an initialised account, or null. */
    public static HttpDnsService getService(String accountId) {
        return SERVICES.get(accountId);
    }
}
