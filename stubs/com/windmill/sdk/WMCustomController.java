package com.windmill.sdk;

/**
 * Stand-in for the ad SDK's privacy controller (com.windmill.sdk is not served): the app overrides what the
 * SDK may read.
 */
public abstract class WMCustomController {

    public boolean isCanUseAppList() {
        return true;
    }

    public boolean isCanUseLocation() {
        return true;
    }

    public boolean isCanUseAndroidId() {
        return true;
    }

    public String getDevOaid() {
        return null;
    }

    public boolean isCanUseOaid() {
        return true;
    }
}
