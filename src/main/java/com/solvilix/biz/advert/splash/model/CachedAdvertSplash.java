package com.solvilix.biz.advert.splash.model;

/**
 * A splash advert whose image is on disk at {@link #path}.
 */
public class CachedAdvertSplash {
    private final AdvertSplash advertSplash;
    public final String path;

    public CachedAdvertSplash(AdvertSplash advertSplash, String path) {
        this.advertSplash = advertSplash;
        this.path = path;
    }

    public AdvertSplash getAdvertSplash() {
        return advertSplash;
    }

    public boolean isEqual(AdvertSplash remote) {
        return advertSplash != null && advertSplash.isSame(remote);
    }
}
