/*
 * Keeps the config handed to setWebView and reads it late. The factory and getHeaders both look at
 * the config field only when they run, so a config set after the factory was fetched still applies
 * to views created afterwards. The enabled flag is only stored and returned by isEnabled, and
 * onAttach does nothing.
 */
package app.webview.plugin;

import android.content.Context;
import android.util.AttributeSet;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.HashMap;
import java.util.Map;

import app.webview.api.BridgeWebView;
import app.webview.api.WebViewPlugin;

/**
 * The plugin over the system WebView: its factory makes a SystemBridgeWebView, and its headers
 * are the config's extra parameters.
 */
public class DefaultWebViewPlugin implements WebViewPlugin {

    private WebPluginConfig config;
    private boolean enabled;

    /**
     * Created once per plugin, so every getConfig call returns the same factory. Each create call
     * builds a new SystemBridgeWebView and copies the config's extra params into it as the headers
     * sent with its loadUrl calls.
     */
    private final WebPluginFactory factory = new WebPluginFactory() {
        @Override
        public BridgeWebView create(@NonNull Context context, @Nullable AttributeSet attrs) {
            SystemBridgeWebView webView = new SystemBridgeWebView(context, attrs);
            if (config != null && config.getExtraParams() != null) {
                webView.setCustomHeaders(config.getExtraParams());
            }
            return webView;
        }
    };

    @Override
    public WebPluginTag getTag() {
        return null;
    }

    @Override
    public WebPluginFactory getConfig() {
        return factory;
    }

    @Override
    public Map<String, String> getHeaders(Context context) {
        // A fresh map on each call, so callers may change it without touching the config; it is
        // empty when there is no config or no extra params.
        Map<String, String> headers = new HashMap<>();
        if (config != null && config.getExtraParams() != null) {
            headers.putAll(config.getExtraParams());
        }
        return headers;
    }

    @Override
    public void setWebView(WebPluginConfig config) {
        this.config = config;
    }

    @Nullable
    @Override
    public WebPluginConfig getWebView() {
        return config;
    }

    @Override
    public void onAttach(Context context) {
    }

    @Override
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
