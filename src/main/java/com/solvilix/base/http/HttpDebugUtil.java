/*
 * Stores the debug switch and two override base URLs in PreferenceStore under fixed keys. The
 * getters read back what the setters wrote: the switch defaults to off, and each URL defaults to
 * null when none was ever stored.
 */
package com.solvilix.base.http;

import android.content.Context;

import prefs.PreferenceStore;

/**
 * The debug override of the API base URLs: when on, SBClient.getInstanceV3 talks to the v3 URL
 * stored here instead of SBClient.BASE_API_V3_URL.
 */
public class HttpDebugUtil {

  private static final String KEY_DEBUG_ON = "http_debug_on";
  private static final String KEY_API_BASE_URL = "http_debug_api_base_url";
  /**
   * A separate key for the v3 URL, so the two base URLs are set and read independently.
   */
  private static final String KEY_API_V3_BASE_URL = "http_debug_api_v3_base_url";

  public static boolean isOn(Context context) {
    return PreferenceStore.getBoolean(context, KEY_DEBUG_ON, false);
  }

  public static void setDebugStatus(Context context, boolean on) {
    PreferenceStore.putBoolean(context, KEY_DEBUG_ON, on);
  }

  public static String getApiBaseUrl(Context context) {
    // Null until setApiBaseUrl has stored a value.
    return PreferenceStore.getString(context, KEY_API_BASE_URL, null);
  }

  public static void setApiBaseUrl(Context context, String url) {
    PreferenceStore.putString(context, KEY_API_BASE_URL, url);
  }

  public static String getApiV3BaseUrl(Context context) {
    return PreferenceStore.getString(context, KEY_API_V3_BASE_URL, null);
  }

  public static void setApiV3BaseUrl(Context context, String url) {
    PreferenceStore.putString(context, KEY_API_V3_BASE_URL, url);
  }
}
