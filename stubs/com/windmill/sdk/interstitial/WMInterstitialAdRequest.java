/*
 * Holds a placement id, a user id and an option map for one interstitial load.
 */
package com.windmill.sdk.interstitial;

import java.util.Map;

/**
 * Stand-in for the ad SDK's interstitial request (com.windmill.sdk is not served).
 */
public class WMInterstitialAdRequest {

    private final String placementId;
    private final String userId;
    private final Map<String, Object> options;

    public WMInterstitialAdRequest(String placementId, String userId, Map<String, Object> options) {
        this.placementId = placementId;
        this.userId = userId;
        this.options = options;
    }

    public String getPlacementId() {
        return placementId;
    }

    public String getUserId() {
        return userId;
    }

    public Map<String, Object> getOptions() {
        return options;
    }
}
