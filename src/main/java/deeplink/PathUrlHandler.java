/*
 * Base for handlers that match on a URL's path. handle first rejects strings that java.net.URL
 * cannot parse, which includes schemes it has no handler for. It then passes the Android Uri path
 * to handlePath, whose boolean says whether the link was consumed.
 */
package deeplink;

import android.net.Uri;

import com.solvilix.lib.runtime.ui.Renderable;

import java.net.MalformedURLException;
import java.net.URL;

public abstract class PathUrlHandler extends UrlHandler {

    private boolean isValidUrl(String url) {
        try {
            new URL(url);
            return true;
        } catch (MalformedURLException e) {
            return false;
        }
    }

    @Override
    public boolean handle(Renderable target, String url) {

        // Custom schemes fail java.net.URL parsing, so subclasses only ever see paths from URLs
        // with standard schemes such as http or https.
        if (!isValidUrl(url)) {
            return false;
        }

        String path = Uri.parse(url).getPath();
        return handlePath(target, path);
    }

    public abstract boolean handlePath(Renderable target, String path);
}
