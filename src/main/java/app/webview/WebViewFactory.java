package app.webview;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.webkit.WebView;

import androidx.annotation.Nullable;

import java.util.LinkedHashMap;
import java.util.Map;

import app.webview.api.WebViewPlugin;
import app.webview.plugin.DefaultWebViewPlugin;

/**
 * Holds the installed web view plugin: the factory BayWebView takes its engine from, the plugin's
 * config, and the feature switch. Until a plugin is installed the default (system WebView) one is
 * used.
 */
public final class WebViewFactory {

    private static final WebViewFactory INSTANCE = new WebViewFactory();

    private WebViewPlugin plugin = new DefaultWebViewPlugin();
    private int consoleCount;

    private WebViewFactory() {
    }

    public static WebViewFactory getInstance() {
        return INSTANCE;
    }

    /**
     * Called once at start: lets the plugin attach to the application.
     */
    public static void initialize(Context context) {
        INSTANCE.plugin.onAttach(context.getApplicationContext());
    }

    public void install(WebViewPlugin plugin, @Nullable WebViewPlugin.WebPluginConfig config) {
        plugin.setWebView(config);
        this.plugin = plugin;
    }

    public WebViewPlugin getPlugin() {
        return plugin;
    }

    public void setFeatureEnabled(boolean enabled) {
        plugin.setEnabled(enabled);
    }

    public WebViewPlugin.WebPluginFactory getBridgeFactory() {
        return plugin.getConfig();
    }

    /**
     * Counts console messages the pages sent.
     */
    public void reportConsole() {
        consoleCount++;
    }

    public int getConsoleCount() {
        return consoleCount;
    }

    /**
     * The engine's name and version, from its user agent, for the page.
     */
    public Map<String, String> getWebViewInfo(Activity activity) {
        Map<String, String> info = new LinkedHashMap<>();
        info.put("type", plugin.getClass().getSimpleName());
        String ua = android.webkit.WebSettings.getDefaultUserAgent(activity);
        info.put("userAgent", ua);
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("Chrome/([\\d.]+)").matcher(ua == null ? "" : ua);
        info.put("version", m.find() ? m.group(1) : "");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            android.content.pm.PackageInfo p = WebView.getCurrentWebViewPackage();
            info.put("package", p != null ? p.packageName : "");
        }
        return info;
    }
}
