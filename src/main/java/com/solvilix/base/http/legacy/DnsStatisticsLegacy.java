/*
 * Keeps two process-wide counters for the legacy resolver, success and failure, and logs each
 * increment at debug level with the host and running total. Reports arriving before initialize are
 * dropped uncounted.
 */
package com.solvilix.base.http.legacy;

import android.content.Context;

import java.util.concurrent.atomic.AtomicLong;

import logging.Logger;

/**
 * Success and failure counts of TimeoutFallbackDnsLegacy, from initialize (privacy accepted) on.
 */
public class DnsStatisticsLegacy {

  private static final String TAG = "DnsStatisticsLegacy";
  /**
   * Volatile, so the flag set at initialize is seen by resolver threads.
   */
  private static volatile boolean sInitialized;
  private static final AtomicLong sSuccess = new AtomicLong();
  private static final AtomicLong sFailure = new AtomicLong();

  public static void initialize(Context context) {
    sInitialized = true;
  }

  static void recordSuccess(String host) {
    if (sInitialized) {
      // For example, the fifth success logs "success h 5".
      Logger.debug(TAG, "success " + host + " " + sSuccess.incrementAndGet());
    }
  }

  static void recordFailure(String host) {
    if (sInitialized) {
      Logger.debug(TAG, "failure " + host + " " + sFailure.incrementAndGet());
    }
  }
}
