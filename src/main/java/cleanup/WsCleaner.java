package cleanup;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebStorage;

/**
 * Clears the web storage of this process's WebViews (local storage, web databases, app caches),
 * e.g. after the account changed.
 */
public final class WsCleaner {

    private WsCleaner() {
    }

    /**
     * WebView storage may only be touched on the main thread; the work is posted there.
     */
    public static void clean(Context context, String procNameFrom) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                WebStorage.getInstance().deleteAllData();
            }
        });
    }
}
