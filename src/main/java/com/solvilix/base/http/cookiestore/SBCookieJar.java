package com.solvilix.base.http.cookiestore;

import java.util.ArrayList;
import java.util.List;

import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;

/**
 * OkHttp's cookie jar over the app's {@link PersistentCookieStore}: cookies a response sets are
 * stored, and the stored ones for a request URL are sent back.
 */
public class SBCookieJar implements CookieJar {

    private final PersistentCookieStore mCookieStore;

    public SBCookieJar(PersistentCookieStore cookieStore) {
        mCookieStore = cookieStore;
    }

    @Override
    public void saveFromResponse(HttpUrl url, List<Cookie> cookies) {
        for (Cookie cookie : cookies) {
            mCookieStore.add(url.uri(), new SBCookie(cookie));
        }
    }

    @Override
    public List<Cookie> loadForRequest(HttpUrl url) {
        List<Cookie> result = new ArrayList<>();
        for (SBCookie cookie : mCookieStore.get(url.uri())) {
            result.add(cookie.getCookie());
        }
        return result;
    }
}
