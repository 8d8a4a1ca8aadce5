/*
 * Wraps an OkHttp Cookie and defines equality by name, domain and path only, which
 * PersistentCookieStore's hash sets rely on to replace a cookie holding a newer value; the
 * remaining accessors delegate to the wrapped cookie.
 */
package com.solvilix.base.http.cookiestore;

import okhttp3.Cookie;

import org.apache.commons.lang.StringUtils;

public class SBCookie {
    private Cookie cookie;

    public SBCookie(Cookie cookie) {
        this.cookie = cookie;
    }

    public String domain() {
        return this.cookie.domain();
    }

    /**
     * Two cookies are equal when their name, domain and path are equal.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == null)
            return false;
        else if (this == obj)
            return true;
        else if (obj instanceof SBCookie) {
            SBCookie that = (SBCookie) obj;
            return StringUtils.equals(this.name(), that.name()) &&
                    StringUtils.equals(this.domain(), that.domain()) &&
                    StringUtils.equals(this.path(), that.path());
        } else
            return false;
    }

    public long expiresAt() {
        return this.cookie.expiresAt();
    }

    public Cookie getCookie() {
        return cookie;
    }

    @Override
    public int hashCode() {
        // Uses the same fields as equals, so equal cookies hash alike; each step computes 37 times
        // the previous result plus the field's hash, with 0 for null, starting from 17.
        int result = 17;
        result = hashCode(result, this.name());
        result = hashCode(result, this.domain());
        result = hashCode(result, this.path());
        return result;
    }

    private int hashCode(int result, Object obj) {
        return 37 * result + (obj != null ? obj.hashCode() : 0);
    }

    public boolean httpOnly() {
        return this.cookie.httpOnly();
    }

    public String name() {
        return this.cookie.name();
    }

    public String path() {
        return this.cookie.path();
    }

    public boolean secure() {
        return this.cookie.secure();
    }

    public String value() {
        return this.cookie.value();
    }
}
