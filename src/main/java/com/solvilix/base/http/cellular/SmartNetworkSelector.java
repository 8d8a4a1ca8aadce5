package com.solvilix.base.http.cellular;

import android.content.Context;

/**
 * Circuit breaker of the Wi-Fi route: after repeated Wi-Fi failures it opens and requests go
 * straight to cellular; after a cool-down one request tries Wi-Fi again (half open), and a Wi-Fi
 * success closes it. Openings and closings are tracked through CellularNetworkTracker.
 */
public class SmartNetworkSelector {

  private static final int FAILURE_THRESHOLD = 3;
  private static final long OPEN_DURATION_MS = 60_000L;

  private static final String STATE_CLOSED = "closed";
  private static final String STATE_OPEN = "open";
  private static final String STATE_HALF_OPEN = "half_open";

  private static final SmartNetworkSelector INSTANCE = new SmartNetworkSelector();

  private Context mContext;
  private String mState = STATE_CLOSED;
  private int mFailureCount;
  private long mOpenedAt;
  private boolean mFailoverTracked;

  public static SmartNetworkSelector getInstance() {
    return INSTANCE;
  }

  public synchronized void initialize(Context context) {
    mContext = context.getApplicationContext();
  }

  public synchronized boolean shouldRouteToCellular() {
    if (!STATE_OPEN.equals(mState)) {
      return false;
    }
    if (System.currentTimeMillis() - mOpenedAt >= OPEN_DURATION_MS) {
      // cool-down over: let the next request try Wi-Fi again
      mState = STATE_HALF_OPEN;
      return false;
    }
    return true;
  }

  public synchronized void reportWifiSuccess() {
    String before = mState;
    mFailureCount = 0;
    if (!STATE_CLOSED.equals(before)) {
      mState = STATE_CLOSED;
      if (mContext != null) {
        CellularNetworkTracker.trackCircuitBreakerClose(mContext, before,
                System.currentTimeMillis() - mOpenedAt, "wifi_success");
      }
    }
  }

  public synchronized void reportWifiFailure() {
    String before = mState;
    mFailureCount++;
    if (STATE_HALF_OPEN.equals(before) || (STATE_CLOSED.equals(before) && mFailureCount >= FAILURE_THRESHOLD)) {
      mState = STATE_OPEN;
      mOpenedAt = System.currentTimeMillis();
      mFailoverTracked = false;
      if (mContext != null) {
        CellularNetworkTracker.trackCircuitBreakerOpen(mContext, mFailureCount,
                STATE_HALF_OPEN.equals(before) ? "half_open_failure" : "wifi_failures", before);
      }
    }
  }

  /** True once per open period, so one failover success is tracked per opening. */
  public synchronized boolean shouldTrackFailoverSuccess() {
    if (mFailoverTracked) {
      return false;
    }
    mFailoverTracked = true;
    return true;
  }
}
