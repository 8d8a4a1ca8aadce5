package com.sensorsdata.analytics.android.sdk;

/**
 * Stand-in for the analytics SDK's start options (the SDK is not served here): the server URL and the log
 * switch.
 */
public class SAConfigOptions {

    final String serverUrl;
    boolean logEnabled;

    public SAConfigOptions(String serverUrl) {
        this.serverUrl = serverUrl;
    }

    public SAConfigOptions enableLog(boolean enable) {
        logEnabled = enable;
        return this;
    }
}
