package host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.solvilix.base.http.NetworkInitializer;
import com.solvilix.base.http.SBClient;
import com.solvilix.biz.hotload.service.HotLoadResultService;
import com.tencent.tinker.lib.tinker.TinkerInstaller;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import hotload.HotLoadChecker;
import server.ApiServer;
import session.SessionRepository;

/**
 * The patch check as HostInitializer runs it once privacy is accepted, against the stand-in's
 * /lune/tinker_v2 endpoints.
 */
@RunWith(RobolectricTestRunner.class)
public class HotPatchCheckTest {

    private ApiServer server;

    @Before
    public void setUp() throws Exception {
        server = ApiServer.start();
        SBClient.BASE_API_V3_URL = server.getBaseUrl();
        // the boot's NetworkInitializer gives the HTTP client its user agent first
        Application app = RuntimeEnvironment.getApplication();
        new NetworkInitializer(NetworkInitializer.Companion.createDefaultNetworkConfig().setIPv4First(),
                app.getPackageName()).init(app);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * A patch published for this version is downloaded and handed to the patch library; its
     * result service logs the install to the server and the next start restarts into the patch.
     */
    @Test
    public void publishedPatchIsDownloadedInstalledAndLogged() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        byte[] patch = "patch-v1".getBytes(StandardCharsets.UTF_8);
        server.getTools().publishPatch(app.getPackageName(), "1.0", "p1", patch);
        try {
            SessionRepository.get(app).fetchSession(); // any first request hands out the CSRF cookie
        } catch (Exception signedOut) {
        }

        HostInitializer initializer = new HostInitializer(null, "stable64");
        initializer.init(app);
        initializer.initWhenPrivacyAccepted(app);

        Intent result = null;
        for (int i = 0; i < 50 && result == null; i++) {
            Thread.sleep(100);
            result = shadowOf(app).getNextStartedService();
        }
        assertNotNull(result);
        File kept = new File(TinkerInstaller.getPatchDirectory(app), "patch.apk");
        assertEquals("patch-v1", new String(Files.readAllBytes(kept.toPath()), StandardCharsets.UTF_8));
        Robolectric.buildIntentService(HotLoadResultService.class, result).create().handleIntent();
        shadowOf(android.os.Looper.getMainLooper()).idle(); // the install-result broadcast

        for (int i = 0; i < 50 && server.getTools().getPatchLogs().isEmpty(); i++) {
            Thread.sleep(100);
        }
        JsonObject log = JsonParser.parseString(server.getTools().getPatchLogs().get(0)).getAsJsonObject();
        assertEquals("p1", log.get("id").getAsString());
        assertTrue(log.get("success").getAsBoolean());
        assertTrue(HotLoadChecker.needHotLoad(Robolectric.buildActivity(Activity.class).get()));
    }
}
