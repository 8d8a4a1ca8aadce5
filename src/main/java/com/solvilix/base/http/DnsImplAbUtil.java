package com.solvilix.base.http;

import android.content.Context;

import prefs.PreferenceStore;

/**
 * Which DNS implementation SBClient uses: TimeoutFallbackDns (v4) or the legacy one. The choice
 * is read from local storage when the client is built; updateLocal stores the current choice
 * once privacy is accepted, so it stays the same across starts.
 */
public class DnsImplAbUtil {

  private static final String KEY_USE_V4 = "dns_impl_use_v4";

  public static boolean useV4(Context context) {
    return PreferenceStore.getBoolean(context, KEY_USE_V4, true);
  }

  public static void updateLocal(Context context) {
    PreferenceStore.putBoolean(context, KEY_USE_V4, useV4(context));
  }
}
