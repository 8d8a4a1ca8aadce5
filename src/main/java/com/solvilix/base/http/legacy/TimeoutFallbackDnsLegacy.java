/*
 * Resolves a host through the system resolver and returns its addresses reordered so that every
 * IPv4 address precedes the others, with the resolver's order kept inside each group.
 */
package com.solvilix.base.http.legacy;

import android.content.Context;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Dns;

/**
 * The earlier DNS of SBClient: the system resolver with IPv4 addresses first, no cache or timeout.
 * Lookups are counted in DnsStatisticsLegacy.
 */
public class TimeoutFallbackDnsLegacy implements Dns {

  private final Context mContext;

  public TimeoutFallbackDnsLegacy(Context context) {
    mContext = context;
  }

  @Override
  public List<InetAddress> lookup(String hostname) throws UnknownHostException {
    List<InetAddress> result;
    try {
      result = Dns.SYSTEM.lookup(hostname);
    } catch (UnknownHostException e) {
      DnsStatisticsLegacy.recordFailure(hostname);
      throw e;
    }
    // Two passes make a stable split, e.g. [v6a, v4a, v6b, v4b] becomes [v4a, v4b, v6a, v6b].
    List<InetAddress> ordered = new ArrayList<>(result.size());
    for (InetAddress address : result) {
      if (address instanceof Inet4Address) {
        ordered.add(address);
      }
    }
    for (InetAddress address : result) {
      if (!(address instanceof Inet4Address)) {
        ordered.add(address);
      }
    }
    // Success is counted only after a lookup returned.
    DnsStatisticsLegacy.recordSuccess(hostname);
    return ordered;
  }
}
