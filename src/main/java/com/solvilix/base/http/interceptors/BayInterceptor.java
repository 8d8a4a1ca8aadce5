/*
 * Adds fixed client headers to every outgoing request. When the cookie store holds a non-empty
 * "csrftoken" cookie for the API base URL, it also adds that token and a Referer set to the API
 * origin. The base URL is the debug URL while debug mode is on and that URL is non-empty, and
 * SBClient.BASE_API_URL otherwise. It is worked out again on every request, so toggling debug mode
 * takes effect on the next call.
 */
package com.solvilix.base.http.interceptors;

import android.content.Context;
import android.text.TextUtils;

import com.solvilix.base.http.HttpDebugUtil;
import com.solvilix.base.http.SBClient;
import com.solvilix.base.http.SolvilixUserAgent;
import com.solvilix.base.http.cookiestore.PersistentCookieStore;
import com.solvilix.base.http.cookiestore.SBCookie;

import java.io.IOException;
import java.net.URI;
import java.util.List;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

public class BayInterceptor implements Interceptor {

  private final String mUserAgent;
  private final Context mContext;

  public BayInterceptor(Context context) {
    // Keeping only the application context avoids holding a short-lived context for the
    // interceptor's lifetime.
    mContext = context.getApplicationContext();
    // Computed once, so a change to the user agent source after construction is not picked up.
    mUserAgent = SolvilixUserAgent.get();
  }

  private String getCsrfToken() {
    PersistentCookieStore cookieStore = PersistentCookieStore.getIntance(mContext);
    // Cookies are looked up for the API base URL (the debug one while the debug switch is on),
    // whatever host the request targets.
    List<SBCookie> cookies = cookieStore.get(URI.create(apiBaseUrl(mContext)));

    // The first matching cookie wins; with no cookies or no match the method returns an empty
    // string, which makes intercept skip the CSRF headers.
    for (int i = 0; cookies != null && i < cookies.size(); i++) {
      SBCookie cookie = cookies.get(i);
      if (cookie != null && TextUtils.equals(cookie.name(), "csrftoken")) {
        return cookie.value();
      }
    }

    return "";
  }

  private static String apiBaseUrl(Context context) {
    // Example: debug on with an empty stored URL gives null-or-empty here, so the default URL is
    // used.
    String debugUrl = HttpDebugUtil.isOn(context) ? HttpDebugUtil.getApiBaseUrl(context) : null;
    return TextUtils.isEmpty(debugUrl) ? SBClient.BASE_API_URL : debugUrl;
  }

  /** The API origin, e.g. https://rest.studyapp.example, so the CSRF Referer check matches. */
  private String referer() {
    URI api = URI.create(apiBaseUrl(mContext));
    return api.getScheme() + "://" + api.getRawAuthority();
  }

  @Override
  public Response intercept(Chain chain) throws IOException {

    Request request = chain.request();
    // header() replaces any value the caller set under the same name. An explicit Accept-Encoding
    // also stops OkHttp from adding gzip and unzipping for you.
    Request.Builder builder = request.newBuilder()
        .header("User-Agent", mUserAgent)
        .header("X-API-VERSION", "2.2")
        .header("Accept-Encoding", "identity");

    String token = getCsrfToken();
    // Token and Referer go together, and neither is sent without a token.
    if (!TextUtils.isEmpty(token)) {
      builder.header("X-CSRFToken", token).header("Referer", referer());
    }
    return chain.proceed(builder.build());
  }
}
