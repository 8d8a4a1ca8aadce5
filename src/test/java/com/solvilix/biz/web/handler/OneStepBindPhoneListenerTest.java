package com.solvilix.biz.web.handler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import androidx.test.core.app.ApplicationProvider;

import com.solvilix.base.http.HttpDebugUtil;
import com.solvilix.base.http.NetworkInitializer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import server.ApiServer;

/**
 * The page asks for one-click phone binding; the stand-in server has no carrier one-click login,
 * so the page is told it is not available.
 */
@RunWith(RobolectricTestRunner.class)
public class OneStepBindPhoneListenerTest {

    private final Context context = ApplicationProvider.getApplicationContext();
    private ApiServer server;

    @Before
    public void setUp() throws Exception {
        server = ApiServer.start();
        new NetworkInitializer(NetworkInitializer.Companion.createDefaultNetworkConfig(),
                context.getPackageName()).init(context);
        HttpDebugUtil.setDebugStatus(context, true);
        HttpDebugUtil.setApiV3BaseUrl(context, server.getBaseUrl());
        HttpDebugUtil.setApiBaseUrl(context, server.getBaseUrl());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void bindPhoneNoIsNotAvailable() throws Exception {
        TestPage page = new TestPage(TestBizActivity.class, new Intent(), OneStepBindPhoneListener.class);
        assertTrue(page.open("solvilix.native.app://one_step_login/bind_phone_no"));
        for (int i = 0; i < 500 && page.lastScript() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertEquals("window.nativeBridge.onBindPhoneNo(3, \"一键绑定不可用\")", page.lastScript());
    }
}
