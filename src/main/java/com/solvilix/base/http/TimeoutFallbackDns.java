/*
 * Resolves hostnames for an OkHttp client, giving only the API host taken from
 * SBClient.BASE_API_V3_URL timeouts, a persisted address cache and a per-host circuit breaker,
 * while other hosts resolve directly. For that host, lookup checks the circuit under a per-host
 * lock, then returns a fresh cached entry, refreshes a stale one with a 1000 ms limit and falls
 * back to the stale addresses, or does a cold lookup with a 5000 ms limit that throws on failure.
 * Resolutions run on a thread pool; failures raise a per-host counter that opens the circuit at
 * the threshold, and successes write the cache and reset the counter. A per-host generation
 * number, bumped on every reset, lets the outcome of a lookup that began before a reset be
 * dropped. Connection failures reported by the event listener evict the failing address from the
 * cache and count as failures.
 */
package com.solvilix.base.http;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.Call;
import okhttp3.Dns;
import okhttp3.EventListener;
import okhttp3.Protocol;

import prefs.PreferenceStore;

/**
 * DNS implementation for selected API hosts with timeout protection and stale-cache fallback.
 * <p>
 * This implementation keeps a cold-start timeout for first-time resolutions and opens a
 * consecutive-failure circuit breaker for protected hosts.
 */
public class TimeoutFallbackDns implements Dns {

    private static final String TAG = "TimeoutFallbackDns";

    // Cold lookup timeout for first request.
    private static final long COLD_TIMEOUT_MS = 5000L;
    // Short timeout for the refresh attempt when a stale cache entry exists.
    private static final long FAST_TIMEOUT_MS = 1000L;
    // DNS cache TTL: 10 minutes
    private static final long CACHE_TTL_MS = 10 * 60 * 1000L;
    private static final int DEFAULT_CIRCUIT_BREAKER_THRESHOLD = 5;
    private static final long DEFAULT_CIRCUIT_COOLDOWN_MS = 30_000L;
    /**
     * Static and volatile, so setCircuitParams changes apply to every instance and are seen by
     * lookups on other threads; both values are read fresh at each check.
     */
    private static volatile int sCircuitBreakerThreshold = DEFAULT_CIRCUIT_BREAKER_THRESHOLD;
    private static volatile long sCircuitCooldownMs = DEFAULT_CIRCUIT_COOLDOWN_MS;

    /**
     * Only protect the main API endpoint. Other hosts are routed through with a
     * transparent passthrough so they don't share the DNS circuit state.
     */
    private static boolean isProtectedHost(String hostname) {
        // The URL is parsed on every call; if it cannot be parsed, no host is protected and every
        // lookup takes the passthrough path.
        okhttp3.HttpUrl apiV3 = okhttp3.HttpUrl.parse(SBClient.BASE_API_V3_URL);
        return apiV3 != null && apiV3.host().equals(hostname);
    }
    /**
     * Persisted entries are stored under this prefix plus the hostname, as comma-joined IP
     * literals, a pipe, then the expiry in epoch milliseconds.
     */
    private static final String CACHE_KEY_PREFIX = "v4_dns_cache_";
    private static final String CACHE_SEPARATOR = "|";
    private static final String IP_SEPARATOR = ",";

    private final android.content.Context mContext;
    /**
     * Both lookup paths submit the real resolution here so the caller can stop waiting at its
     * timeout instead of blocking on the resolver.
     */
    private final ExecutorService mExecutor = Executors.newCachedThreadPool();
    /**
     * Per-host failure counts; each AtomicInteger is also the lock that guards circuit, cache and
     * generation changes for its host.
     */
    private final ConcurrentHashMap<String, AtomicInteger> mFailureCounters = new ConcurrentHashMap<>();
    /**
     * Time the circuit opened for a host; set when failures reach the threshold and removed on
     * reset.
     */
    private final ConcurrentHashMap<String, Long> mCircuitOpenedAt = new ConcurrentHashMap<>();
    /**
     * A lookup captures this at its start and its outcome is ignored if it has changed, so results
     * from before a reset cannot rewrite the cache or reopen the circuit.
     */
    private final ConcurrentHashMap<String, Long> mDnsGenerations = new ConcurrentHashMap<>();

    /**
     * Override circuit breaker parameters; non-positive values are ignored.
     */
    public static void setCircuitParams(int threshold, long cooldownMs) {
        if (threshold > 0) {
            sCircuitBreakerThreshold = threshold;
        }
        if (cooldownMs > 0) {
            sCircuitCooldownMs = cooldownMs;
        }
    }

    /**
     * Package-private; the context is used for cache storage and statistics calls.
     */
    TimeoutFallbackDns(android.content.Context context) {
        mContext = context;
    }

    @Override
    public List<InetAddress> lookup(String hostname) throws UnknownHostException {
        if (!isProtectedHost(hostname)) {
            return passthroughLookup(hostname);
        }
        boolean circuitJustBroken;
        long generation;
        CacheEntry cached;
        // The circuit check, generation read and cache read happen under one per-host lock so they
        // see a consistent state; the network lookup itself runs after the lock is released.
        synchronized (failureCounter(hostname)) {
            Long openedAt = mCircuitOpenedAt.get(hostname);
            circuitJustBroken = false;
            // Open only while a start time exists and the count is still at or above the
            // threshold. Example with defaults: the fifth failure at time T records T, and lookups
            // before T+30000 ms throw here without touching DNS.
            if (openedAt != null && failureCounter(hostname).get() >= sCircuitBreakerThreshold) {
                if (System.currentTimeMillis() - openedAt < sCircuitCooldownMs) {
                    safeRecordCircuitBreak(hostname);
                    throw new UnknownHostException("DNS circuit open for " + hostname);
                }
                // Cooldown expired: clear the cache so recovery doesn't depend
                // on old cached IP entries.
                clearCache(hostname);
                // Reset also bumps the generation, so the value read below is the new one and
                // older in-flight lookups cannot write back; with the cache just cleared, this
                // call always goes cold.
                resetFailures(hostname);
                circuitJustBroken = true;
                safeRecordCircuitBreak(hostname);
            }

            generation = dnsGeneration(hostname);
            cached = readCache(hostname);
        }
        if (cached == null) {
            // Skip cache_miss when this call is the one that breaks the circuit;
            // circuit_break is already recorded for it.
            if (!circuitJustBroken) {
                safeRecordCacheMiss(hostname);
            }
            // Throws UnknownHostException on timeout or failure, since there is nothing to fall
            // back to.
            return coldLookup(hostname, generation);
        }
        if (cached.isFresh()) {
            safeRecordCacheHit(hostname);
            // Returns the entry's unmodifiable list without contacting DNS.
            return cached.addresses;
        }
        safeRecordCacheStale(hostname);
        // Never throws: if the refresh fails, the expired addresses are returned.
        return staleLookup(hostname, cached, generation);
    }

    /**
     * Each call gets a listener bound to its request host, so connection failures on that call
     * reach recordConnectFailure on this instance.
     */
    public EventListener.Factory connectionEventListenerFactory() {
        return new EventListener.Factory() {
            @Override
            @NonNull
            public EventListener create(@NonNull Call call) {
                return new HealthFeedbackListener(
                        TimeoutFallbackDns.this,
                        call.request().url().host()
                );
            }
        };
    }

    /**
     * Counts a failure only when the address was still in the host's cache and got removed, so
     * repeated failures against an address already evicted, or one not cached, do not raise the
     * counter.
     */
    public void recordConnectFailure(@Nullable String hostname, @Nullable InetAddress address) {
        if (TextUtils.isEmpty(hostname) || !isProtectedHost(hostname)) {
            return;
        }

        if (address == null) {
            return;
        }

        // Held across the eviction and the increment so a concurrent reset cannot fall between
        // them; the monitor is reentrant, so incrementFailures can take it again.
        synchronized (failureCounter(hostname)) {
            if (removeFromCache(hostname, address)) {
                incrementFailures(hostname);
            }
        }
    }

    /**
     * Passthrough for non-protected hosts: no cache, no timeout fallback, no circuit breaker.
     * Only records success or failure statistics.
     */
    private List<InetAddress> passthroughLookup(String hostname) throws UnknownHostException {
        try {
            List<InetAddress> result = lookupInner(hostname);
            safeRecordSuccess(hostname);
            return result;
        } catch (UnknownHostException e) {
            safeRecordFailure(hostname);
            throw e;
        }
    }

    /**
     * Cold lookup: always try the real DNS lookup from a background thread with timeout.
     * Used when no cached entry exists.
     */
    private List<InetAddress> coldLookup(String hostname, long generation) throws UnknownHostException {
        Callable<List<InetAddress>> lookupTask = () -> lookupInner(hostname);
        Future<List<InetAddress>> future = mExecutor.submit(lookupTask);
        try {
            // Waits up to 5000 ms; an UnknownHostException from lookupInner arrives wrapped in
            // ExecutionException.
            List<InetAddress> result = future.get(COLD_TIMEOUT_MS, TimeUnit.MILLISECONDS);
            recordLookupSuccess(hostname, result, generation);
            safeRecordSuccess(hostname);
            return result;
        } catch (TimeoutException e) {
            // cancel(true) interrupts the worker; the caller is released either way.
            future.cancel(true);
            // Counted only if no reset happened since this lookup began.
            incrementFailures(hostname, generation);
            safeRecordFailure(hostname);
            throw newUnknownHost(hostname, "cold lookup timed out", e);
        } catch (InterruptedException | ExecutionException e) {
            incrementFailures(hostname, generation);
            safeRecordFailure(hostname);
            throw newUnknownHost(hostname, "cold lookup failed", e);
        }
    }

    /**
     * Stale lookup: try a refresh with a short timeout. If it succeeds, the cache is
     * updated and the fresh addresses are returned; if it fails or times out, the
     * stale entry is returned.
     */
    private List<InetAddress> staleLookup(String hostname, @NonNull CacheEntry staleEntry, long generation) {
        Callable<List<InetAddress>> lookupTask = () -> lookupInner(hostname);
        Future<List<InetAddress>> future = mExecutor.submit(lookupTask);
        try {
            // Only 1000 ms here, because a usable answer already exists.
            List<InetAddress> freshAddresses = future.get(FAST_TIMEOUT_MS, TimeUnit.MILLISECONDS);
            recordLookupSuccess(hostname, freshAddresses, generation);
            safeRecordSuccess(hostname);
            return freshAddresses;
        } catch (TimeoutException e) {
            // Timed out — cancel and use stale entry
            future.cancel(true);
            // A failed refresh still counts toward the circuit, so a host that keeps failing opens
            // it even while stale addresses are served.
            incrementFailures(hostname, generation);
            safeRecordFailure(hostname);
            safeRecordCacheStaleFallback(hostname);
            return staleEntry.addresses;
        } catch (InterruptedException | ExecutionException e) {
            // Refresh failed — use stale entry
            incrementFailures(hostname, generation);
            safeRecordFailure(hostname);
            safeRecordCacheStaleFallback(hostname);
            return staleEntry.addresses;
        }
    }

    private List<InetAddress> lookupInner(@NonNull String hostname) throws UnknownHostException {
        try {
            InetAddress[] addresses = InetAddress.getAllByName(hostname);
            List<InetAddress> reordered = new ArrayList<>(addresses.length);
            // Insert position for the next IPv4 address: IPv4 addresses move to the front in their
            // original order and the rest follow in theirs. Example: [v6a, v4a, v6b, v4b] becomes
            // [v4a, v4b, v6a, v6b].
            int ipv6Insert = 0;
            for (InetAddress addr : addresses) {
                if (addr instanceof Inet4Address) {
                    reordered.add(ipv6Insert++, addr);
                } else {
                    reordered.add(addr);
                }
            }

            // Ensures callers and the cache never receive an empty list.
            if (reordered.isEmpty()) {
                throw new UnknownHostException("DNS returned no addresses for " + hostname);
            }
            return reordered;
        } catch (NullPointerException e) {
            // Re-throw as UnknownHostException so the rest of the failure-handling chain
            // (circuit breaker, stale cache fallback) treats it the same as any
            // other DNS failure.
            UnknownHostException uhe = new UnknownHostException("DNS lookup failed for " + hostname);
            uhe.initCause(e);
            throw uhe;
        }
    }

    /**
     * Resetting bumps the generation, so of two lookups started under the same generation only the
     * first to succeed is saved; the later one is dropped here, as is any lookup that outlived a
     * circuit reset.
     */
    private void recordLookupSuccess(String hostname, List<InetAddress> addresses, long generation) {
        synchronized (failureCounter(hostname)) {
            if (generation != dnsGeneration(hostname)) {
                return;
            }
            saveCache(hostname, addresses);
            resetFailures(hostname);
        }
    }

    private void incrementFailures(String hostname) {
        synchronized (failureCounter(hostname)) {
            AtomicInteger counter = failureCounter(hostname);
            int failures = counter.incrementAndGet();
            // putIfAbsent keeps the first opening time, so more failures while open do not extend
            // the cooldown.
            if (failures >= sCircuitBreakerThreshold) {
                mCircuitOpenedAt.putIfAbsent(hostname, System.currentTimeMillis());
            }
        }
    }

    private void incrementFailures(String hostname, long generation) {
        synchronized (failureCounter(hostname)) {
            if (generation != dnsGeneration(hostname)) {
                return;
            }
            incrementFailures(hostname);
        }
    }

    private boolean removeFromCache(String hostname, InetAddress failedAddress) {
        // Runs with the host lock already held by recordConnectFailure.
        CacheEntry cached = readCache(hostname);
        if (cached == null) {
            return false;
        }

        List<InetAddress> remaining = new ArrayList<>(cached.addresses.size());
        for (InetAddress address : cached.addresses) {
            if (!address.equals(failedAddress)) {
                remaining.add(address);
            }
        }

        // Nothing removed means the address was not cached, and the caller then counts no failure.
        if (remaining.size() == cached.addresses.size()) {
            return false;
        }
        // With the last address gone the entry is deleted, so the next lookup goes cold.
        if (remaining.isEmpty()) {
            clearCache(hostname);
        } else {
            // Preserve original TTL so eviction doesn't extend poisoned-entry lifetime
            saveCacheWithExpiry(hostname, remaining, cached.expiresAt);
        }
        return true;
    }

    private void resetFailures(String hostname) {
        // Callers may already hold this monitor; re-entering it is allowed.
        AtomicInteger counter = failureCounter(hostname);
        synchronized (counter) {
            counter.set(0);
            mCircuitOpenedAt.remove(hostname);
            mDnsGenerations.put(hostname, dnsGeneration(hostname) + 1);
        }
    }

    /**
     * putIfAbsent makes racing threads share one instance, which matters because the instance is
     * the per-host lock; counters are never removed.
     */
    private AtomicInteger failureCounter(String hostname) {
        AtomicInteger existing = mFailureCounters.get(hostname);
        if (existing != null) {
            return existing;
        }
        AtomicInteger created = new AtomicInteger(0);
        existing = mFailureCounters.putIfAbsent(hostname, created);
        return existing != null ? existing : created;
    }

    /**
     * Hosts that have never been reset are at generation 0.
     */
    private long dnsGeneration(String hostname) {
        Long generation = mDnsGenerations.get(hostname);
        return generation != null ? generation : 0L;
    }

    private static String cacheKey(String hostname) {
        return CACHE_KEY_PREFIX + hostname;
    }

    private void saveCache(String hostname, List<InetAddress> addresses) {
        try {
            // An empty or all-blank list leaves any existing entry as it is instead of writing one
            // with no addresses.
            if (addresses == null || addresses.isEmpty()) {
                return;
            }
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < addresses.size(); i++) {
                String ip = addresses.get(i).getHostAddress();
                if (!TextUtils.isEmpty(ip)) {
                    if (sb.length() > 0) {
                        sb.append(IP_SEPARATOR);
                    }
                    sb.append(ip);
                }
            }
            if (sb.length() == 0) {
                return;
            }
            // Example: saved at time T, the entry is fresh until T+600000 ms and after that is
            // only the stale fallback.
            long expiresAt = System.currentTimeMillis() + CACHE_TTL_MS;
            sb.append(CACHE_SEPARATOR).append(expiresAt);
            PreferenceStore.putString(mContext, cacheKey(hostname), sb.toString());
        } catch (Exception e) {
            // Cache writes are best-effort only.
            Log.e(TAG, "saveCache failed for " + hostname, e);
        }
    }

    /**
     * Save cache preserving the original expiry. Used by {@link #removeFromCache}
     * to strip a failed IP without resetting the entry's TTL.
     *
     * <p>Format: {@code "1.2.3.4,5.6.7.8|<expiresAt>"}.
     */
    private void saveCacheWithExpiry(String hostname, List<InetAddress> addresses, long expiresAt) {
        try {
            if (addresses == null || addresses.isEmpty()) {
                return;
            }
            StringBuilder sb = new StringBuilder();
            for (InetAddress addr : addresses) {
                String ip = addr.getHostAddress();
                if (!TextUtils.isEmpty(ip)) {
                    if (sb.length() > 0) {
                        sb.append(IP_SEPARATOR);
                    }
                    sb.append(ip);
                }
            }
            if (sb.length() == 0) {
                return;
            }
            sb.append(CACHE_SEPARATOR).append(expiresAt);
            PreferenceStore.putString(mContext, cacheKey(hostname), sb.toString());
        } catch (Exception e) {
            Log.e(TAG, "saveCacheWithExpiry failed for " + hostname, e);
        }
    }

    /**
     * Read cached DNS entry. Expects the format {@code "1.2.3.4,5.6.7.8|<expiresAtMs>"}.
     * Any other format is treated as a miss and left untouched in storage.
     */
    @Nullable
    private CacheEntry readCache(String hostname) {
        try {
            String raw = PreferenceStore.getString(mContext, cacheKey(hostname), null);
            if (TextUtils.isEmpty(raw)) {
                return null;
            }

            int separatorIndex = raw.indexOf(CACHE_SEPARATOR);
            // Rejects a missing separator (-1), one at index 0 (no IP part) and one as the last
            // character (no expiry).
            if (separatorIndex <= 0 || separatorIndex >= raw.length() - 1) {
                // Missing separator or malformed; leave storage alone.
                return null;
            }

            String ipPart = raw.substring(0, separatorIndex);
            long expireTime;
            try {
                expireTime = Long.parseLong(raw.substring(separatorIndex + 1));
            } catch (NumberFormatException e) {
                return null;
            }

            // Blank pieces and literals that fail to parse are skipped; if none remain, the entry
            // counts as a miss.
            String[] ips = ipPart.split(IP_SEPARATOR);
            List<InetAddress> addresses = new ArrayList<>(ips.length);
            for (String ipStr : ips) {
                if (!TextUtils.isEmpty(ipStr)) {
                    try {
                        addresses.add(InetAddress.getByName(ipStr));
                    } catch (UnknownHostException ignored) {
                    }
                }
            }

            if (addresses.isEmpty()) {
                return null;
            }

            return new CacheEntry(addresses, expireTime);
        } catch (Exception e) {
            Log.e(TAG, "readCache failed for " + hostname, e);
            return null;
        }
    }

    /**
     * Failures are logged and ignored, so a failed removal leaves the old entry readable.
     */
    private void clearCache(String hostname) {
        try {
            PreferenceStore.remove(mContext, cacheKey(hostname));
        } catch (Exception e) {
            Log.e(TAG, "clearCache failed for " + hostname, e);
        }
    }

    private static UnknownHostException newUnknownHost(String hostname, String reason, Throwable cause) {
        UnknownHostException exception = new UnknownHostException("DNS " + reason + " for " + hostname);
        // Keeps the original timeout or lookup failure as the cause for the caller.
        exception.initCause(cause);
        return exception;
    }

    /** Safely record a cache hit; any DnsStatistics exception is swallowed. */
    private void safeRecordCacheHit(String hostname) {
        try {
            DnsStatistics.recordCacheHit(mContext, hostname);
        } catch (Exception ignored) {
            // Statistics must never break the lookup path
        }
    }

    private void safeRecordCacheMiss(String hostname) {
        try {
            DnsStatistics.recordCacheMiss(mContext, hostname);
        } catch (Exception ignored) {
        }
    }

    private void safeRecordCacheStale(String hostname) {
        try {
            DnsStatistics.recordCacheStale(mContext, hostname);
        } catch (Exception ignored) {
        }
    }

    private void safeRecordCacheStaleFallback(String hostname) {
        try {
            DnsStatistics.recordCacheStaleFallback(mContext, hostname);
        } catch (Exception ignored) {
        }
    }

    private void safeRecordCircuitBreak(String hostname) {
        try {
            DnsStatistics.recordCircuitBreak(mContext, hostname);
        } catch (Exception ignored) {
        }
    }

    private void safeRecordSuccess(String hostname) {
        try {
            DnsStatistics.recordSuccess(mContext, hostname);
        } catch (Exception ignored) {
        }
    }

    private void safeRecordFailure(String hostname) {
        try {
            DnsStatistics.recordFailure(mContext, hostname);
        } catch (Exception ignored) {
        }
    }

    private static final class CacheEntry {
        final List<InetAddress> addresses;
        final long expiresAt;

        CacheEntry(List<InetAddress> addresses, long expiresAt) {
            // Copies into an unmodifiable list, so the list lookup returns cannot be changed by
            // the caller or through the source list.
            this.addresses = Collections.unmodifiableList(new ArrayList<>(addresses));
            this.expiresAt = expiresAt;
        }

        boolean isFresh() {
            // Fresh only strictly before expiresAt; at or after it the entry is stale but still
            // usable as a fallback.
            return System.currentTimeMillis() < expiresAt;
        }
    }

    /**
     * Created once per call by connectionEventListenerFactory.
     */
    private static final class HealthFeedbackListener extends EventListener {

        private final TimeoutFallbackDns mDns;

        private final String mHost;

        HealthFeedbackListener(TimeoutFallbackDns dns, String host) {
            mDns = dns;
            mHost = host;
        }

        @Override
        public void connectFailed(
                @NonNull Call call,
                @NonNull InetSocketAddress inetSocketAddress,
                @NonNull Proxy proxy,
                @Nullable Protocol protocol,
                @NonNull IOException ioe
        ) {
            super.connectFailed(call, inetSocketAddress, proxy, protocol, ioe);
            // The failed route's address goes back to the resolver; a null address is ignored by
            // recordConnectFailure.
            mDns.recordConnectFailure(mHost, inetSocketAddress.getAddress());
        }
    }
}
