package testsupport;

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;

import java.lang.reflect.Field;
import java.util.Map;

/**
 * Each test starts the app as a new process would: Robolectric gives every test a new Application
 * but keeps the classes, so the app's process-wide singletons built for an earlier test's
 * Application (SBClient's shared OkHttp client with its cookie store and the user agent its
 * interceptor took, the cellular-assist managers and the network tip, the hot-patch client and its
 * base URL, the media-token, white-list and splash-advert clients, the ANR watchdog thread, the
 * once-per-process OAID fetch, the screenshot detector, the analytics SDK and its event store, the
 * log lines not yet written, the foreground tracker, the log-upload controller and its option and
 * report clients, the caching HTTP client, the page-log client) are dropped before each test.
 */
public final class FreshProcessPlugin implements TestEnvironmentLifecyclePlugin {

    @Override
    public void onSetupApplicationState() {
        try {
            ClassLoader app = Thread.currentThread().getContextClassLoader();
            Class<?> client = Class.forName("com.solvilix.base.http.SBClient", true, app);
            clear(client, "sOkHttpClient");
            clear(client, "sSseClient");
            clear(client, "sNetworkConfig");
            ((Map<?, ?>) field(client, "sSBClientMap").get(null)).clear();
            clear(Class.forName("com.solvilix.base.http.cookiestore.PersistentCookieStore", true, app), "instance");
            clear(Class.forName("com.solvilix.base.http.cellular.CellularNetworkManager", true, app), "sInstance");
            clear(Class.forName("com.solvilix.base.http.cellular.CellularOkHttpClientProvider", true, app), "cellularClient");
            clear(Class.forName("com.solvilix.base.http.cellular.NetworkTipManager", true, app), "sInstance");
            clear(Class.forName("com.solvilix.biz.hotload.api.HotLoadClient", true, app), "instance");
            ((StringBuilder) field(Class.forName("logging.Logger", true, app), "buffer").get(null)).setLength(0);
            clear(Class.forName("api.LogFileProvider", true, app), "instance");
            clear(Class.forName("lifecycle.AppForegroundTracker", true, app), "sInstance");
            clear(Class.forName("app.log.upload.LogUploadLauncher", true, app), "controller");
            clear(Class.forName("app.log.upload.LogUploadOptionRepository", true, app), "instance");
            clear(Class.forName("kiblog.KibLogClient", true, app), "instance");
            clear(Class.forName("http.HttpClientProvider", true, app), "client");
            clear(Class.forName("com.solvilix.biz.web.handler.LogListener$LogClient", true, app), "instance");
            clear(Class.forName("com.solvilix.biz.web.handler.link.ExternalLinkApi", true, app), "instance");
            clear(Class.forName("app.splash.AdvertSplashRepository", true, app), "instance");
            clear(Class.forName("screenshot.ScreenshotDetector", true, app), "instance");
            clear(Class.forName("com.sensorsdata.analytics.android.sdk.SensorsDataAPI", true, app), "sInstance");
            Class<?> oaid = Class.forName("oaid.OaidInitializer", true, app);
            field(oaid, "initialized").set(null, false);
            clear(oaid, "cachedOaid");
            Field watchdog = field(Class.forName("com.solvilix.lib.anr.Anr", true, app), "watchdog");
            if (watchdog.get(null) != null) {
                ((Thread) watchdog.get(null)).interrupt();
                watchdog.set(null, null);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Field field(Class<?> type, String name) throws NoSuchFieldException {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    private static void clear(Class<?> type, String name) throws ReflectiveOperationException {
        field(type, name).set(null, null);
    }
}
