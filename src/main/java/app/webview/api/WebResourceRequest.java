/*
 * Exposes a resource request's URL, method, headers and main-frame status to the interception and
 * error callbacks.
 */
package app.webview.api;

import android.net.Uri;

import java.util.Map;

public interface WebResourceRequest {

    boolean isForMainFrame();

    Map<String, String> getHeaders();

    String getMethod();

    Uri getUrl();
}
