package com.windmill.sdk.models;

/**
 * Stand-in for the ad SDK's shown-ad info (com.windmill.sdk is not served).
 */
public class AdInfo {

    private final String placementId;

    public AdInfo(String placementId) {
        this.placementId = placementId;
    }

    public String getPlacementId() {
        return placementId;
    }
}
