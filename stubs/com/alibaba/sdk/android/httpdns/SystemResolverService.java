/*
 * Stand-in for the Alibaba Cloud HTTPDNS SDK (not served by any registry). Lookups go through the
 * system resolver, so every answer is marked as coming from local DNS.
 */
package com.alibaba.sdk.android.httpdns;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/** Resolves with InetAddress on a background thread, within the configured timeout. */
final class SystemResolverService implements HttpDnsService {

    private final ExecutorService mExecutor = Executors.newCachedThreadPool(r -> {
        Thread thread = new Thread(r, "httpdns-standin");
        thread.setDaemon(true);
        return thread;
    });
    private final int mTimeoutMillis;

    SystemResolverService(InitConfig config) {
        mTimeoutMillis = config.timeoutMillis;
    }

    @Override
    public void cleanHostCache(ArrayList<String> hosts) {
        // no cache to clean
    }

    @Override
    public void getHttpDnsResultForHostAsync(String host, RequestIpType type, Map<String, String> params,
                                             String cacheKey, HttpDnsCallback callback) {
        // This stub ignores params and cacheKey, which the SDK uses for its request and cache; a
        // timeout after mTimeoutMillis or a failed lookup reaches the callback as empty address
        // lists.
        mExecutor.execute(() -> {
            HTTPDNSResult result;
            try {
                Future<InetAddress[]> lookup = mExecutor.submit(() -> InetAddress.getAllByName(host));
                InetAddress[] addresses = lookup.get(mTimeoutMillis, TimeUnit.MILLISECONDS);
                List<String> v4 = new ArrayList<>();
                List<String> v6 = new ArrayList<>();
                for (InetAddress address : addresses) {
                    if (address instanceof Inet4Address && type != RequestIpType.v6) {
                        v4.add(address.getHostAddress());
                    } else if (address instanceof Inet6Address && type != RequestIpType.v4) {
                        v6.add(address.getHostAddress());
                    }
                }
                result = new HTTPDNSResult(host, v4.toArray(new String[0]), v6.toArray(new String[0]));
            } catch (Exception e) {
                result = new HTTPDNSResult(host, new String[0], new String[0]);
            }
            callback.onHttpDnsCompleted(result);
        });
    }
}
