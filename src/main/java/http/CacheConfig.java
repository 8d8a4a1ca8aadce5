package http;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Hosts whose images the web container may fetch through the app's own OkHttp client (and its
 * cache) instead of the WebView's loader; see net.melvinor.ImageResourceInterceptor.
 */
public final class CacheConfig {

    private static final CacheConfig INSTANCE = new CacheConfig();

    /** The image hosts the app names; only exact host matches count. */
    private final Set<String> cacheableHosts = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
            "media.cdn.example",
            "media-image1.conchcdn.example"
    )));

    private CacheConfig() {
    }

    public static CacheConfig getInstance() {
        return INSTANCE;
    }

    public boolean isCacheableHost(String host) {
        return host != null && cacheableHosts.contains(host);
    }
}
