/*
 * Keeps two process-wide counters, one for completed and one for failed connections, and logs each
 * increment at debug level with host and duration. Reports made before initialize sets the flag
 * are dropped and not counted.
 */
package com.solvilix.base.http;

import android.content.Context;

import java.util.concurrent.atomic.AtomicLong;

import logging.Logger;

/**
 * Counts connection attempts and failures reported by ConnectionMetricsListener, from initialize
 * (privacy accepted) on.
 */
public class ConnectionStatistics {

  private static final String TAG = "ConnectionStatistics";
  /**
   * Volatile, so the flag set on one thread is seen by the network threads that report.
   */
  private static volatile boolean sInitialized;
  private static final AtomicLong sConnects = new AtomicLong();
  private static final AtomicLong sFailures = new AtomicLong();

  public static void initialize(Context context) {
    sInitialized = true;
  }

  static void recordConnect(String host, long durationMs) {
    if (sInitialized) {
      // incrementAndGet both counts and yields the running total shown, e.g. the third connect
      // logs "total 3".
      Logger.debug(TAG, "connect " + host + " " + durationMs + "ms, total " + sConnects.incrementAndGet());
    }
  }

  static void recordFailure(String host, long durationMs) {
    if (sInitialized) {
      Logger.debug(TAG, "connect failed " + host + " " + durationMs + "ms, total " + sFailures.incrementAndGet());
    }
  }
}
