/*
 * Rebuilds a Uri without the named query parameter by clearing the query and re-appending the
 * others.
 */
package net.melvinor;

import android.net.Uri;

public class UriUtils {
   public static Uri removeQueryParameter(Uri uri, String key) {
        Uri.Builder builder = uri.buildUpon();
        builder.clearQuery();

        for (String queryName : uri.getQueryParameterNames()) {
            if (!queryName.equals(key)) {
                // getQueryParameter returns only the first value, so a=1&a=2 comes back as a=1.
                builder.appendQueryParameter(queryName, uri.getQueryParameter(queryName));
            }
        }
        return builder.build();
    }
}
