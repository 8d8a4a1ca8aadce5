/*
 * Tests the automatic log upload against a local ApiServer; the static base URLs are redirected in
 * setUp and restored in tearDown. Each test signs a user in with a server session cookie, turns
 * the server's upload option on, then waits for the upload report the server records. The first
 * test calls LogUploadLauncher.checkAutoUpload directly and inspects the uploaded zip. The second
 * drives GoodsHomeActivity through a background of more than 30 minutes and checks that exactly
 * one upload happened.
 */
package app.log.upload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.solvilix.base.http.NetworkInitializer;
import com.solvilix.base.http.SBClient;
import com.solvilix.base.http.cookiestore.PersistentCookieStore;
import com.solvilix.base.http.cookiestore.SBCookie;
import com.solvilix.biz.common.UserSession;
import com.solvilix.biz.model.User;
import com.solvilix.lib.webview.WebViewTestPages;
import com.velrator.goods.common.ModuleInitializer;
import com.velrator.goods.home.GoodsHomeActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Field;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.zip.ZipInputStream;

import abtest.AbTestClient;

import logging.Logger;
import okhttp3.Cookie;
import server.ApiServer;
import server.ServerState;

@RunWith(RobolectricTestRunner.class)
public class LogUploadLauncherTest {

    private ApiServer server;
    private String savedUrl;
    private String savedV3Url;

    @Before
    public void setUp() throws Exception {
        server = ApiServer.start();
        // The base URLs are static and shared by every test in the process, so their old values
        // are kept for tearDown.
        savedUrl = SBClient.BASE_API_URL;
        savedV3Url = SBClient.BASE_API_V3_URL;
        SBClient.BASE_API_URL = server.getBaseUrl();
        SBClient.BASE_API_V3_URL = server.getBaseUrl();
        Application app = RuntimeEnvironment.getApplication();
        // Clearing the cookies keeps a session from an earlier test from signing anyone in; signIn
        // adds the only session cookie.
        PersistentCookieStore.getIntance(app).removeAll();
        new NetworkInitializer(NetworkInitializer.Companion.createDefaultNetworkConfig().setIPv4First(),
                app.getPackageName()).init(app);
        // the boot registers the log-zip service the upload looks up
        new ModuleInitializer().init(app);
    }

    @After
    public void tearDown() {
        SBClient.BASE_API_URL = savedUrl;
        SBClient.BASE_API_V3_URL = savedV3Url;
        server.stop();
    }

    /**
     * With upload turned on at the server for the signed-in user, the check the home screen runs
     * zips the log folder, puts the zip to the object store, clears the option and reports the
     * stored key.
     */
    @Test
    public void uploadOptionOnUploadsTheLogsAndReports() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ServerState.User user = signIn(app);
        server.getTools().setUploadOption(user.id, true);
        Logger.info("Home", "started");

        LogUploadLauncher.checkAutoUpload(app);

        // Up to 100 waits of 100 ms, about 10 s, stopping as soon as the server has received a
        // report.
        for (int i = 0; i < 100 && server.getTools().getKibLogs().isEmpty(); i++) {
            Thread.sleep(100);
        }
        JsonObject report = JsonParser.parseString(server.getTools().getKibLogs().get(0)).getAsJsonObject();
        assertEquals("auto_upload_log", report.get("action").getAsString());
        String key = report.getAsJsonObject("data").get("oss_url").getAsString();
        // The object key comes from the report itself, which ties the report to the zip that was
        // stored.
        byte[] zip = server.getObjects().getObject(key);
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
            assertEquals("app.log", in.getNextEntry().getName());
            // The zip's first entry must be app.log, and the line logged before the check must
            // appear in its formatted form, tag Home at level I.
            assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains(" I/Home: started\n"));
        }
        assertFalse(server.getTools().isUploadOptionOn(user.id));
        assertTrue(report.getAsJsonObject("data").has("app_version"));
    }

    /**
     * Home fetches the hot-start A/B group; back in the foreground after more than 30 minutes in
     * the background, the app uploads its logs once and the option is cleared.
     */
    @Test
    public void hotStartAfterHalfAnHourInTheBackgroundUploadsTheLogs() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ServerState.User user = signIn(app);
        server.getState().setAbGroup("bbqufu", "enable");
        WebViewTestPages.bootUserAgent();
        ActivityController<GoodsHomeActivity> home = Robolectric.buildActivity(GoodsHomeActivity.class).setup();
        // home's own upload check finds the option off
        for (int i = 0; i < 100 && !("enable".equals(AbTestClient.getGroup(app, "bbqufu", null)) && !uploadRunning()
                && server.getState().getRequests().stream().anyMatch(r -> r.path.equals("/api/v3/log/upload-option"))); i++) {
            Thread.sleep(100);
        }
        // The option is turned on only after home's own check has asked the server and no upload
        // is running. Otherwise that first check could upload too, and the single-upload asserts
        // below would fail.
        server.getTools().setUploadOption(user.id, true);

        // Pausing and stopping the only screen puts the app in the background, where
        // HotStartupLogger keeps the time in its static field.
        home.pause().stop();
        // The stored background time is moved back 31 minutes (31 × 60 × 1000 = 1,860,000 ms), so
        // the return counts as past the 30-minute mark without waiting.
        Field background = HotStartupLogger.class.getDeclaredField("backgroundTimeMillis");
        background.setAccessible(true);
        ((AtomicLong) background.get(null)).addAndGet(-31 * 60 * 1000L);
        // Coming back to the foreground is the hot start that triggers the upload check.
        home.start().resume();

        for (int i = 0; i < 100 && server.getTools().getKibLogs().isEmpty(); i++) {
            Thread.sleep(100);
        }
        // One stored object and one report show that the logs were uploaded once, not once per
        // check.
        assertEquals(1, server.getObjects().getObjects().size());
        assertEquals(1, server.getTools().getKibLogs().size());
        assertFalse(server.getTools().isUploadOptionOn(user.id));
    }

    private ServerState.User signIn(Application app) {
        ServerState.User user = server.getState().addUser("13800138000", "tester");
        String session = server.getState().openSession(user.id);
        PersistentCookieStore.getIntance(app).add(URI.create(server.getBaseUrl()), new SBCookie(
                new Cookie.Builder().name(ServerState.SESSION_COOKIE).value(session).domain("127.0.0.1").path("/").build()));
        UserSession.saveUser(app, new User(user.id, user.mobile, user.nickname, ""));
        return user;
    }

    /**
     * Reads LogUploadController's private static running flag by reflection, since the test cannot
     * see it otherwise.
     */
    private static boolean uploadRunning() throws ReflectiveOperationException {
        Field running = LogUploadController.class.getDeclaredField("running");
        running.setAccessible(true);
        return ((AtomicBoolean) running.get(null)).get();
    }
}
