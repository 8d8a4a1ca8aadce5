package com.windmill.sdk;

/**
 * Stand-in for the ad SDK's init config (com.windmill.sdk is not served): carries the privacy controller.
 */
public class WMAdConfig {

    private final WMCustomController customController;

    private WMAdConfig(Builder builder) {
        customController = builder.customController;
    }

    public WMCustomController getCustomController() {
        return customController;
    }

    public static class Builder {
        private WMCustomController customController;

        public Builder customController(WMCustomController controller) {
            customController = controller;
            return this;
        }

        public WMAdConfig build() {
            return new WMAdConfig(this);
        }
    }
}
