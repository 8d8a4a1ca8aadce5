/*
 * Tests that OkHttp calls timed by ListenerFactory listeners produce Sentry transactions for the
 * app's API hosts and not for other hosts. Each test starts the app's Sentry reporter while
 * offline, then installs SentryCapture so transactions are kept in memory instead of sent. A JDK
 * HttpServer on a random loopback port answers every path with an empty JSON object. Calls reach
 * it either through a DNS override that maps any host name to loopback, or by pointing the v3 base
 * URL at the server.
 */
package net.ixredor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import androidx.test.core.app.ApplicationProvider;

import app.monitor.SentryReporter;

import com.solvilix.base.http.SBClient;
import com.solvilix.core.apm.ApmInitializer;
import com.sun.net.httpserver.HttpServer;

import io.sentry.Sentry;
import io.sentry.SentryCapture;
import io.sentry.protocol.SentryTransaction;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import prefs.PreferenceStore;

/**
 * API calls timed through the listener factory, against a local server that the API host name is
 * resolved to.
 */
@RunWith(RobolectricTestRunner.class)
public class ListenerFactoryTest {

    private HttpServer server;
    private SentryCapture capture;
    private Context context;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, read back later through getAddress().getPort();
        // a backlog of 0 means the default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = "{}".getBytes();
            // The length must be sent before the body is written, and closing the exchange ends
            // the response.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        context = ApplicationProvider.getApplicationContext();
    }

    @After
    public void tearDown() {
        server.stop(0);
        // Sentry is closed after each test so the next test starts its own hub and capture.
        Sentry.close();
    }

    private void startSentry(boolean debug) {
        // Going offline before start keeps anything captured during startup from being sent;
        // install() must follow start() because it wraps the options of the hub that start() set
        // up.
        SentryCapture.offline(context);
        new SentryReporter.ReporterBuilder(context)
                .setDsn("https://YOUR_SENTRY_KEY@sentry.example/304")
                .setDebug(debug)
                .setTracesSampleRate(0.0)
                .start();
        capture = SentryCapture.install();
    }

    private void call(String experiment, String host) throws Exception {
        // Every host name resolves to loopback, so the request can carry a real API host name for
        // the listener to check while still reaching the local server.
        call(new OkHttpClient.Builder()
                .dns(hostname -> Collections.singletonList(InetAddress.getLoopbackAddress()))
                .eventListenerFactory(new ListenerFactory().factoryFor(experiment))
                .build(), "http://" + host + ":" + server.getAddress().getPort() + "/account/user");
    }

    private void call(OkHttpClient client, String url) throws Exception {
        Request request = new Request.Builder().url(url).build();
        try (Response response = client.newCall(request).execute()) {
            response.body().string();
        }
        // flush waits up to 1000 ms so transactions finished on other threads reach the capture
        // hooks before the assertions run.
        Sentry.flush(1000);
    }

    private List<String> names() {
        List<String> names = new ArrayList<>();
        for (SentryTransaction t : capture.transactions) {
            names.add(t.getTransaction());
        }
        return names;
    }

    /** The app's v3 client, as the boot sets it up, times its own API calls and no other host's. */
    @Test
    public void appApiCallsAreTimedAndOtherHostsAreNot() throws Exception {
        // Both API sample rates are cached at 1.0 so every call is sampled; ApmInitializer reads
        // this config, so it has to be stored first.
        PreferenceStore.putString(context, "sentry_config",
                "{\"apiSampleRate\":1.0,\"apiOverseaSampleRate\":1.0}");
        new ApmInitializer().init(context);
        startSentry(true);
        // The static base URL is pointed at the local server and restored in finally, so later
        // tests see the original value.
        String saved = SBClient.BASE_API_V3_URL;
        SBClient.BASE_API_V3_URL = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        try {
            OkHttpClient client = SBClient.getInstanceV3(context).getHttpClient();
            call(client, SBClient.BASE_API_V3_URL + "account/user");
            assertFalse(capture.transactions.isEmpty());
            // Cleared so that the second call is counted from zero.
            capture.transactions.clear();
            call(client, "http://localhost:" + server.getAddress().getPort() + "/account/user");
            assertEquals(names().toString(), 0, capture.transactions.size());
        } finally {
            SBClient.BASE_API_V3_URL = saved;
        }
    }

    @Test
    public void timedApiCallYieldsSpansWhenSampled() throws Exception {
        startSentry(true);

        // Only the host of the v3 base URL is used; the DNS override sends it to the local server.
        call("strategy_period", HttpUrl.get(SBClient.BASE_API_V3_URL).host());

        List<String> names = names();
        assertTrue(names.toString(), names.contains("okhttp_total"));
        assertTrue(names.toString(), names.contains("okhttp_connect"));
        assertTrue(names.toString(), names.contains("okhttp_response_body"));
        // The tag carries the OkHttp version in use, so this check fails if that dependency
        // changes.
        assertEquals("4.12.0", capture.transactions.get(0).getTag("okhttp_version"));
    }

    @Test
    public void progressTreeUsesCachedSampleRateAndSkipsOtherHosts() throws Exception {
        PreferenceStore.putString(context, "sentry_config",
                "{\"apiSampleRate\":1.0,\"apiOverseaSampleRate\":1.0}");
        new ApmInitializer().init(context);
        startSentry(false);

        // other.example is not an API host, so no transaction is expected even though the call
        // succeeds.
        call("strategy_progress_tree", "other.example");
        assertEquals(0, capture.transactions.size());

        // Debug is off here, so it is the cached sample rate from the config that lets this call
        // be sampled.
        call("strategy_progress_tree", HttpUrl.get(SBClient.BASE_API_URL).host());
        assertEquals(names().toString(), 1, capture.transactions.size());
        SentryTransaction tree = capture.transactions.get(0);
        assertEquals("okhttp_progress_tree", tree.getTransaction());
        // The path tag holds only the URL path, without host or port.
        assertEquals("/account/user", tree.getTag("path"));
        assertTrue(tree.getTags().containsKey("connect_ms"));
    }
}
