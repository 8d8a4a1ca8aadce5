/*
 * Builds one User-Agent string from app and device values and serves it along with per-platform
 * variants. init must run first, otherwise get, getFlutter and getWebView throw RuntimeException.
 * Each value is trimmed, its spaces become underscores, and it is put into the template;
 * characters outside printable ASCII are then replaced with '?'. Variants add " " and the platform
 * name, and are cached by name, so a later init does not rebuild variants that already exist.
 */
package com.solvilix.base.http;

import android.util.ArrayMap;

import java.util.Map;

import okio.Buffer;

import org.apache.commons.lang.StringUtils;

public class SolvilixUserAgent {
  private static final String USER_AGENT_FORMAT =
          "bayAgent/1.1 "
                  + "Android/{platform_version} "
                  + "{code_name}/{app_version} "
                  + "{channel}/0 "
                  + "{brand}/{phone_model} "
                  + "frontend/{front_end_version} "
                  + "api/2.2 device/Mobile";

  /**
   * Null until init; every getter checks for it.
   */
  private static String sUserAgent;

  /**
   * Created on first variant request; not synchronized.
   */
  private static Map<String, String> sPlatformUserAgents;

  /**
   * 返回 init 后生成的 User-Agent
   */
  public static String get() {
    if (sUserAgent == null) {
      throw new RuntimeException("call init() first");
    }
    return sUserAgent;
  }

  public static String getFlutter() {
    return get("flutter");
  }

  public static String getWebView() {
    return get("webview");
  }

  public static void init(String platformVersionCode, String codeName,
                          String appVerisonName, String channel,
                          String brand, String phoneModel,
                          String frontEndVersion) {
    // trimToEmpty turns null into "", so missing values leave empty slots, for example "Android//"
    // for no platform version; " Pixel 7 " becomes "Pixel_7".
    platformVersionCode = safeFormat(platformVersionCode);
    codeName = safeFormat(codeName);
    appVerisonName = safeFormat(appVerisonName);
    channel = safeFormat(channel);
    brand = safeFormat(brand);
    phoneModel = safeFormat(phoneModel);
    frontEndVersion = safeFormat(frontEndVersion);

    sUserAgent = USER_AGENT_FORMAT
            .replace("{platform_version}" /*Android Version*/,
                    platformVersionCode)
            .replace("{code_name}",
                    codeName)
            .replace("{app_version}",
                    appVerisonName)
            .replace("{channel}",
                    channel)
            .replace("{brand}" /*Android brand*/,
                    brand)
            .replace("{phone_model}" /*Android phone model*/,
                    phoneModel)
            .replace("{front_end_version}",
                    frontEndVersion);

    // Run on the full string so that every substituted value ends up as printable ASCII.
    sUserAgent = toHumanReadableAscii(sUserAgent);
  }

  private static String safeFormat(String s) {
    s = StringUtils.trimToEmpty(s);
    s = StringUtils.replace(s, " ", "_");
    return s;
  }

  // 将不可打印的字符替换为 '?'
  private static String toHumanReadableAscii(String s) {
    // Fast path: when every code point lies between 0x20 and 0x7E, the loop finishes and s is
    // returned unchanged. At the first other code point, the prefix is copied and the rest
    // rewritten; for example "Café" becomes "Caf?", and an emoji made of a surrogate pair counts
    // as one code point and gives a single '?'.
    for (int i = 0, length = s.length(), c; i < length; i += Character.charCount(c)) {
      c = s.codePointAt(i);
      if (c > '\u001f' && c < '\u007f') continue;

      Buffer buffer = new Buffer();
      buffer.writeUtf8(s, 0, i);

      for (int j = i; j < length; j += Character.charCount(c)) {
        c = s.codePointAt(j);
        buffer.writeUtf8CodePoint(c > '\u001f' && c < '\u007f' ? c : '?');
      }
      s = buffer.readUtf8();
      break;
    }

    return s;
  }

  /**
   * For example, a base "… device/Mobile" gives "… device/Mobile flutter" for "flutter".
   */
  private static String get(@UAPlatform String platform) {
    if (sUserAgent == null) {
      throw new RuntimeException("call init() first");
    }
    if (sPlatformUserAgents == null) {
      sPlatformUserAgents = new ArrayMap<>();
    }
    // Built only on the first request for each platform and reused afterwards.
    if (sPlatformUserAgents.get(platform) == null) {
      // 在后面追加平台标识
      String userAgent = sUserAgent + " " + platform;
      sPlatformUserAgents.put(platform, userAgent);
    }
    return sPlatformUserAgents.get(platform);
  }
}
