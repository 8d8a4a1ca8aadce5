/*
 * Measures each connection attempt in wall-clock milliseconds, from connectStart to connectEnd or
 * connectFailed, and hands the host of the call's request URL with that duration to
 * ConnectionStatistics.
 */
package com.solvilix.base.http;

import java.net.InetSocketAddress;
import java.net.Proxy;

import okhttp3.Call;
import okhttp3.EventListener;
import okhttp3.Protocol;

/**
 * Times each connection of a call and reports it to ConnectionStatistics.
 */
public class ConnectionMetricsListener extends EventListener {

  /**
   * Start of the latest attempt, overwritten by each connectStart. Both end callbacks subtract it
   * from the current time, e.g. start at 1000 and end at 1180 gives 180 ms.
   */
  private long mConnectStartMs;

  @Override
  public void connectStart(Call call, InetSocketAddress inetSocketAddress, Proxy proxy) {
    mConnectStartMs = System.currentTimeMillis();
  }

  @Override
  public void connectEnd(Call call, InetSocketAddress inetSocketAddress, Proxy proxy,
                         Protocol protocol) {
    ConnectionStatistics.recordConnect(call.request().url().host(),
            System.currentTimeMillis() - mConnectStartMs);
  }

  @Override
  public void connectFailed(Call call, InetSocketAddress inetSocketAddress, Proxy proxy,
                            Protocol protocol, java.io.IOException ioe) {
    // A failed attempt reports its duration the same way but goes to the failure total.
    ConnectionStatistics.recordFailure(call.request().url().host(),
            System.currentTimeMillis() - mConnectStartMs);
  }
}
