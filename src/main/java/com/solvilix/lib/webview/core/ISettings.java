package com.solvilix.lib.webview.core;

/**
 * The web settings BayWebView configures on its engine.
 */
public interface ISettings {

    void setJavaScriptEnabled(boolean enabled);

    void setUserAgentString(String userAgent);

    void setDomStorageEnabled(boolean enabled);

    void setAppCacheEnabled(boolean enabled);

    void setCacheMode(int mode);

    void setMediaPlaybackRequiresUserGesture(boolean require);
}
