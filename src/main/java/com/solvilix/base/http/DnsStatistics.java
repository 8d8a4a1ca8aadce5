/*
 * Keeps one counter per event and host pair in a concurrent map and logs the new total at debug
 * level on each increment. Each public recorder only names its event and delegates to record.
 */
package com.solvilix.base.http;

import android.content.Context;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import logging.Logger;

/**
 * Counts the outcomes of TimeoutFallbackDns per host (cache hit/miss/stale, fallback, circuit
 * break, success, failure). Nothing is counted before initialize, which runs once the privacy
 * agreement is accepted.
 */
public class DnsStatistics {

  private static final String TAG = "DnsStatistics";
  private static volatile boolean sInitialized;
  /**
   * Key is the event name, a vertical bar, then the host, e.g. event "success" for host h gives
   * "success|h".
   */
  private static final Map<String, AtomicLong> sCounts = new ConcurrentHashMap<>();

  public static void initialize(Context context) {
    sInitialized = true;
  }

  public static void recordCacheHit(Context context, String host) {
    record("cache_hit", host);
  }

  public static void recordCacheMiss(Context context, String host) {
    record("cache_miss", host);
  }

  public static void recordCacheStale(Context context, String host) {
    record("cache_stale", host);
  }

  public static void recordCacheStaleFallback(Context context, String host) {
    record("cache_stale_fallback", host);
  }

  public static void recordCircuitBreak(Context context, String host) {
    record("circuit_break", host);
  }

  public static void recordSuccess(Context context, String host) {
    record("success", host);
  }

  public static void recordFailure(Context context, String host) {
    record("failure", host);
  }

  private static void record(String event, String host) {
    // Before initialize, events are neither counted nor logged.
    if (!sInitialized) {
      return;
    }
    String key = event + "|" + host;
    AtomicLong count = sCounts.get(key);
    // putIfAbsent followed by a second get means two threads racing on a new key both end up with
    // the one AtomicLong that won, so no increment is lost.
    if (count == null) {
      sCounts.putIfAbsent(key, new AtomicLong());
      count = sCounts.get(key);
    }
    // The logged number is the total for this pair, including this event.
    Logger.debug(TAG, key + " " + count.incrementAndGet());
  }
}
