/*
 * Stand-in for the Alibaba Cloud HTTPDNS SDK (not served by any registry). Lookups go through the
 * system resolver, so every answer is marked as coming from local DNS.
 */
package com.alibaba.sdk.android.httpdns;

import java.util.ArrayList;
import java.util.Map;

public interface HttpDnsService {

    void cleanHostCache(ArrayList<String> hosts);

    void getHttpDnsResultForHostAsync(String host, RequestIpType type, Map<String, String> params,
                                      String cacheKey, HttpDnsCallback callback);
}
