/*
 * Tests the in-app debug panel DebugActivity against a local ApiServer. setUp starts the server,
 * points SBClient's API v3 base URL at an unused local port and initialises networking. tearDown
 * restores the saved URL, clears the extra-view provider and stops the server. The first test uses
 * the panel's HTTP switch to redirect v3 requests to the server. The second logs two lines, taps
 * the upload-logs item and checks the zip kept in the server's object store. Both poll while
 * idling the main looper, because the work finishes asynchronously.
 */
package com.solvilix.biz.misc.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.solvilix.base.http.NetworkInitializer;
import com.solvilix.base.http.SBClient;
import com.velrator.goods.common.ModuleInitializer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.zip.ZipInputStream;

import app.debug.DebugInitializer;
import app.res3.IdRes2;
import debugpanel.DebugPanel;
import logging.Logger;
import server.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class DebugActivityTest {

    private ApiServer server;
    private String savedV3Url;

    @Before
    public void setUp() throws Exception {
        server = ApiServer.start();
        // The URL is saved because BASE_API_V3_URL is a static field that outlives each test.
        savedV3Url = SBClient.BASE_API_V3_URL;
        // a local port nothing listens on: until the switch is used, requests go nowhere
        try (ServerSocket closed = new ServerSocket(0)) {
            // Binding port 0 lets the system pick a free port, and the socket closes when the try
            // block ends, leaving that port unused.
            SBClient.BASE_API_V3_URL = "http://127.0.0.1:" + closed.getLocalPort() + "/";
        }
        Application app = RuntimeEnvironment.getApplication();
        new NetworkInitializer(NetworkInitializer.Companion.createDefaultNetworkConfig().setIPv4First(),
                app.getPackageName()).init(app);
    }

    @After
    public void tearDown() {
        SBClient.BASE_API_V3_URL = savedV3Url;
        DebugActivity.setExtraProvider(null);
        server.stop();
    }

    /**
     * The panel shows its five sections and the extra view the app passes at start; its HTTP
     * switch with a typed API v3 URL sends the next request (the session row's) to that server.
     */
    @Test
    public void baseUrlSwitchChangesWhereRequestsGo() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The provider returns one extra view, a DebugPanel; together with the panel's five
        // sections it makes six children in the container.
        new DebugInitializer(panel -> Collections.singletonList(DebugPanel.create(panel.getContext())))
                .init(app);
        ActivityController<DebugActivity> controller = Robolectric.buildActivity(DebugActivity.class).setup();
        DebugActivity activity = controller.get();
        LinearLayout container = activity.findViewById(IdRes2.debug_container);
        assertEquals(6, container.getChildCount());

        activity.findViewById(IdRes2.http_debug_switch).performClick();
        ((EditText) activity.findViewById(IdRes2.apiv3_base_url)).setText(server.getBaseUrl());
        activity.findViewById(IdRes2.http_confirm).performClick();
        // Confirming the switch sends nothing by itself; the test then triggers the session
        // request through a pause and resume.
        assertFalse(hasSessionRequest());

        controller.pause().resume();
        // Polls up to 50 times, 100 ms apart (about five seconds), idling the main looper each
        // time so posted callbacks run.
        for (int i = 0; i < 50 && !hasSessionRequest(); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(true, hasSessionRequest());
    }

    private boolean hasSessionRequest() {
        return server.getState().getRequests().stream().anyMatch(r -> r.path.equals("/api/v3/session"));
    }

    /** "Upload local logs" zips the log folder, puts it to the object store and names the key. */
    @Test
    public void uploadLocalLogsPutsTheZipToTheStore() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Here the v3 URL points straight at the server, because this test does not use the
        // switch.
        SBClient.BASE_API_V3_URL = server.getBaseUrl();
        // the boot registers the log-zip service the upload looks up
        new ModuleInitializer().init(app);
        Logger.info("Cart", "item 7 added");
        Logger.error("Pay", "order 7 declined");
        DebugActivity activity = Robolectric.buildActivity(DebugActivity.class).setup().get();
        java.util.ArrayList<android.view.View> found = new java.util.ArrayList<>();
        // The item is found by its visible text. The match may be an inner view, so the loop
        // climbs parents until it reaches one with a click listener.
        activity.getWindow().getDecorView().findViewsWithText(found, "上传本地日志", android.view.View.FIND_VIEWS_WITH_TEXT);
        android.view.View item = found.get(0);
        while (!item.hasOnClickListeners()) {
            item = (android.view.View) item.getParent();
        }
        item.performClick();

        // String.valueOf keeps the check working while no toast text exists yet; polling ends once
        // the upload toast appears or after about five seconds.
        for (int i = 0; i < 50 && !String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("本地日志已上传"); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(1, server.getObjects().getObjects().size());
        // Exactly one object is stored, so its key is the only one, and the toast must name it.
        String key = server.getObjects().getObjects().keySet().iterator().next();
        assertEquals("本地日志已上传: " + key, ShadowToast.getTextOfLatestToast());
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(server.getObjects().getObject(key)))) {
            assertEquals("app.log", zip.getNextEntry().getName());
            String lines = new String(zip.readAllBytes(), StandardCharsets.UTF_8);
            assertTrue(lines, lines.contains(" I/Cart: item 7 added\n") && lines.contains(" E/Pay: order 7 declined\n"));
        }
    }
}
