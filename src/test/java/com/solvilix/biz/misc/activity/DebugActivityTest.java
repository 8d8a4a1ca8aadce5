package com.solvilix.biz.misc.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.solvilix.base.http.NetworkInitializer;
import com.solvilix.base.http.SBClient;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.net.ServerSocket;
import java.util.Collections;

import app.debug.DebugInitializer;
import app.res3.IdRes2;
import debugpanel.DebugPanel;
import server.ApiServer;

/**
 * Pending until WebViewIntentBuilder/DefaultWebViewListener (issue 5), HiVoiceDebugActivity
 * (issue 6) and api.LogFileProvider (issue 6, for logupload.LogUploader) compile.
 */
@RunWith(RobolectricTestRunner.class)
public class DebugActivityTest {

    private ApiServer server;
    private String savedV3Url;

    @Before
    public void setUp() throws Exception {
        server = ApiServer.start();
        savedV3Url = SBClient.BASE_API_V3_URL;
        // a local port nothing listens on: until the switch is used, requests go nowhere
        try (ServerSocket closed = new ServerSocket(0)) {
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
        new DebugInitializer(panel -> Collections.singletonList(DebugPanel.create(panel.getContext())))
                .init(app);
        ActivityController<DebugActivity> controller = Robolectric.buildActivity(DebugActivity.class).setup();
        DebugActivity activity = controller.get();
        LinearLayout container = activity.findViewById(IdRes2.debug_container);
        assertEquals(6, container.getChildCount());

        activity.findViewById(IdRes2.http_debug_switch).performClick();
        ((EditText) activity.findViewById(IdRes2.apiv3_base_url)).setText(server.getBaseUrl());
        activity.findViewById(IdRes2.http_confirm).performClick();
        assertFalse(hasSessionRequest());

        controller.pause().resume();
        for (int i = 0; i < 50 && !hasSessionRequest(); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(true, hasSessionRequest());
    }

    private boolean hasSessionRequest() {
        return server.getState().getRequests().stream().anyMatch(r -> r.path.equals("/api/v3/session"));
    }
}
