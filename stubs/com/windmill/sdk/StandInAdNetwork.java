package com.windmill.sdk;

import java.util.HashSet;
import java.util.Set;

/**
 * Part of the ad SDK stand-in: the ad network's inventory. Empty unless a test fills a placement; a load
 * takes the fill, so each fill serves one ad.
 */
public final class StandInAdNetwork {

    private static final Set<String> FILLED = new HashSet<>();

    private StandInAdNetwork() {
    }

    public static synchronized void fill(String placementId) {
        FILLED.add(placementId);
    }

    public static synchronized void clear() {
        FILLED.clear();
    }

    /** Asked by the stand-in's ad classes on load. */
    public static synchronized boolean request(String placementId) {
        return FILLED.remove(placementId);
    }
}
