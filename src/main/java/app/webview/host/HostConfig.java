package app.webview.host;

/**
 * A setting the web view plugin applies to pages of one host.
 */
public interface HostConfig {

    String getHost();
}
