/*
 * Describes a web view plugin. Its factory creates BridgeWebView instances from a context and
 * optional attributes, and the plugin supplies request headers for each context. It also exchanges
 * a WebPluginConfig whose host configs and extra parameters may each be null, so readers must
 * check both before use.
 */
package app.webview.api;

import android.content.Context;
import android.util.AttributeSet;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.List;
import java.util.Map;

import app.webview.host.HostConfig;

public interface WebViewPlugin {

    WebPluginTag getTag();

    WebPluginFactory getConfig();

    Map<String, String> getHeaders(Context context);

    void setWebView(WebPluginConfig config);

    @Nullable WebPluginConfig getWebView();

    void onAttach(Context context);

    void setEnabled(boolean enabled);

    interface WebPluginFactory {

        BridgeWebView create(@NonNull Context context, @Nullable AttributeSet attrs);
    }

    interface WebPluginTag {

    }

    interface WebPluginConfig {

        @Nullable List<HostConfig> getHostConfigs();

        @Nullable Map<String, String> getExtraParams();
    }
}
