/*
 * Singleton cookie store that keeps cookies in memory as a map from a URI, built from each
 * cookie's domain and path, to a set of cookies. Every entry is mirrored into a private
 * SharedPreferences file under the key "uri|name", with the cookie encoded by
 * SerializableHttpCookie. The constructor loads that file, and add and remove write through to it.
 * Lookups drop expired cookies from both memory and the file as they encounter them. All public
 * methods except loadAllFromPersistence are synchronized on the instance.
 */
package com.solvilix.base.http.cookiestore;

import android.content.Context;
import android.content.SharedPreferences;

import logging.Logger;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

public class PersistentCookieStore {

    private static PersistentCookieStore instance;
    /**
     * Keys come from cookieUri, so cookies with the same domain and path share a set, and each set
     * holds at most one cookie per name, domain and path.
     */
    private Map<URI, Set<SBCookie>> allCookies;  // 所有的 cookies

    private SharedPreferences sharedPreferences;
    private static final String TAG = "PersistentCookieStore";
    private static final String SP_COOKIE_STORE = "sb_cookie_store";
    private static final String SP_KEY_DELIMITER = "|";
    /**
     * String.split takes a regex, in which a bare | means alternation, so parsing keys needs the
     * escaped form.
     */
    private static final String SP_KEY_DELIMITER_REGEX = "\\|";

    private PersistentCookieStore(Context context) {
        this.sharedPreferences = context.getSharedPreferences(SP_COOKIE_STORE, Context.MODE_PRIVATE);
        this.loadAllFromPersistence();
    }

    /**
     * Determines whether the request path matches the cookie path.
     */
    private boolean checkPathsMatch(String cookiePath, String requestPath) {
        // Worked cases: cookie path /api matches /api, and matches /api/v1 through the third
        // branch, but not /apix; cookie path / matches /anything through the second branch.
        if (requestPath.equals(cookiePath)) {
            return true;
        } else if (requestPath.startsWith(cookiePath)
                && cookiePath.charAt(cookiePath.length() - 1) == '/') {
            return true;
        } else if (requestPath.startsWith(cookiePath)
                && requestPath.substring(cookiePath.length()).charAt(0) == '/') {
            return true;
        }
        return false;
    }

    private boolean checkDomainsMatch(String cookieHost, String requestHost) {
        // The added dot keeps a cookie for example.com matching a.example.com but not
        // badexample.com.
        return requestHost.equals(cookieHost)
                || requestHost.endsWith("." + cookieHost);
    }

    /**
     * Builds the URI under which a cookie is stored from its domain and path.
     */
    private static URI cookieUri(URI uri, SBCookie cookie) {
        URI cookieUri = uri;
        if (cookie.domain() != null) {
            String domain = cookie.domain();
            if (domain.charAt(0) == '.') {
                domain = domain.substring(1);
            }
            try {
                cookieUri = new URI(uri.getScheme() == null ? "http" : uri.getScheme(), domain,
                                    cookie.path() == null ? "/" : cookie.path(), null);
            } catch (Exception e) {
                Logger.error(TAG, e);
            }
        }
        return cookieUri;
    }

    public static synchronized PersistentCookieStore getIntance(Context context) {
        if (instance == null) {
            instance = new PersistentCookieStore(context);
        }
        return instance;
    }

    private List<SBCookie> getValidCookies(URI uri) {
        List<SBCookie> cookies = new ArrayList<>();
        // Only host and path are compared, so a cookie stored under an http key also matches an
        // https request for the same host and path.
        for (Iterator<URI> it = allCookies.keySet().iterator(); it.hasNext(); ) {
            URI storedUri = it.next();

            // Check if the domains and the paths match
            if (checkDomainsMatch(storedUri.getHost(), uri.getHost()) && checkPathsMatch(storedUri.getPath(), uri.getPath())) {
                addValidCookies(storedUri, cookies);
            }
        }

        return cookies;
    }

    /**
     * Adds the unexpired cookies stored under storedUri to cookies.
     */
    private void addValidCookies(URI storedUri, List<SBCookie> cookies) {
        // Check cookies expire: expired ones leave the store and its persistence (keyed by
        // the stored URI)
        List<SBCookie> cookiesToRemove = new ArrayList<>();
        // Removal goes through the iterator so the set can change while it is walked; expiresAt is
        // compared with the current time in epoch milliseconds.
        for (Iterator<SBCookie> cit = allCookies.get(storedUri).iterator(); cit.hasNext(); ) {
            SBCookie cookie = cit.next();
            if (cookie != null && cookie.expiresAt() < System.currentTimeMillis()) {
                cookiesToRemove.add(cookie);
                cit.remove();
            } else {
                cookies.add(cookie);
            }
        }
        // Clear invalid cookies from persistent store
        if (!cookiesToRemove.isEmpty()) {
            removeFromPersistence(storedUri, cookiesToRemove);
        }
    }

    private void removeFromPersistence(URI uri, List<SBCookie> cookiesToRemove) {
        // sync to sp, this is async operate
        SharedPreferences.Editor editor = sharedPreferences.edit();
        for (SBCookie cookie : cookiesToRemove) {
            // key 是 uri + cookie name
            editor.remove(uri.toString() + SP_KEY_DELIMITER + cookie.name());
        }
        // apply writes asynchronously; the key format here must match saveToPersistence and
        // loadAllFromPersistence, or stale entries reload at the next start.
        editor.apply();
    }

    private void saveToPersistence(URI uri, SBCookie cookie) {
        // sync to sp, this is async operate
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(uri.toString() + SP_KEY_DELIMITER + cookie.name(),
                         new SerializableHttpCookie().encode(cookie));
        editor.apply();
    }

    public synchronized void add(URI uri, SBCookie cookie) {

        // Ignore cookies without a name or value
        if (uri == null || cookie == null || StringUtils.isBlank(cookie.name()) || StringUtils.isBlank(cookie.value())) {
            return;
        }

        // The caller's URI is replaced by one built from the cookie's domain and path, so the same
        // cookie set from different pages lands under one key.
        uri = cookieUri(uri, cookie);

        Set<SBCookie> cookies = allCookies.get(uri);
        if (cookies == null) {
            cookies = new HashSet<>();
            allCookies.put(uri, cookies);
        }

        // Remove old cookie if exists
        cookies.remove(cookie);

        // Store cookie in session
        cookies.add(cookie);

        // The remove before add matters because HashSet.add keeps an existing equal element and
        // equality ignores the value, so a new value would otherwise never replace the old one in
        // memory; the stored entry is simply overwritten under the same key.
        this.saveToPersistence(uri, cookie);
    }

    public synchronized List<SBCookie> get(URI uri) {
        return this.getValidCookies(uri);
    }

    /**
     * @return a copy of all cookies grouped by URI
     */
    public synchronized Map<URI, Set<SBCookie>> getAllCookiesByUri() {
        // The sets are copied, so callers can change them without affecting the store, but the
        // SBCookie objects are shared and expired cookies are not pruned here.
        Map<URI, Set<SBCookie>> result = new HashMap<>(allCookies.size());

        Iterator<Map.Entry<URI, Set<SBCookie>>> it = allCookies.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<URI, Set<SBCookie>> entry = it.next();
            Set<SBCookie> value = entry.getValue();
            result.put(entry.getKey(), new HashSet<>(value));
        }

        return result;
    }

    public synchronized List<SBCookie> getCookies() {
        List<SBCookie> cookies = new ArrayList<>();
        for (URI storedUri : allCookies.keySet()) {
            // Unlike get, no domain or path filter applies: every stored URI is pruned of expired
            // cookies and the rest are returned.
            addValidCookies(storedUri, cookies);
        }
        return cookies;
    }

    @SuppressWarnings("unchecked")
    public void loadAllFromPersistence() {
        // Rebuilds the map from the file alone, discarding whatever the previous map held.
        allCookies = new HashMap<>();

        Map<String, ?> allPairs = sharedPreferences.getAll();
        for (Map.Entry<String, ?> entry : allPairs.entrySet()) {
            // Only the URI half of the key is used, since the name comes from the decoded cookie;
            // a key whose URI fails to parse, or a value that is not a String, throws and is
            // logged and skipped.
            String[] uriAndName = entry.getKey().split(SP_KEY_DELIMITER_REGEX, 2);
            try {
                URI uri = new URI(uriAndName[0]);
                String spltAddress = (String) entry.getValue();

                SBCookie cookie = new SerializableHttpCookie().decode(spltAddress);
                if (cookie == null) {
                    continue;
                }
                Set<SBCookie> targetCookies = allCookies.get(uri);
                if (targetCookies == null) {
                    targetCookies = new HashSet<>();
                    allCookies.put(uri, targetCookies);
                }
                targetCookies.add(cookie);
            } catch (Exception e) {
                Logger.error(TAG, e);
            }
        }
    }

    public synchronized boolean remove(URI uri, SBCookie cookie) {
        boolean result = false;
        if (cookie != null) {
            // Applies the same key rewriting as add so the cookie is looked up where add stored
            // it; with a null cookie the given URI is used and nothing is removed.
            uri = cookieUri(uri, cookie);
        }
        Set<SBCookie> cookies = allCookies.get(uri);
        if (cookies != null && cookies.remove(cookie)) {
            result = true;
        }
        if (result) {
            // The stored entry is removed only when the in-memory set really held the cookie.
            SharedPreferences.Editor editor = this.sharedPreferences.edit();
            editor.remove(uri.toString() + SP_KEY_DELIMITER + cookie.name());
            editor.apply();
        }
        return result;
    }

    public synchronized boolean removeAll() {
        this.allCookies.clear();
        // sync to sp
        this.sharedPreferences.edit().clear().commit();
        return true;
    }
}
