package com.solvilix.biz.web.handler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.solvilix.biz.account.user.single.LoginTestSupport;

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

    private ApiServer server;

    @Before
    public void setUp() throws Exception {
        server = LoginTestSupport.startNetwork();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void bindPhoneNoIsNotAvailable() throws Exception {
        TestPage page = new TestPage(TestBizActivity.class, new Intent(), OneStepBindPhoneListener.class);
        assertTrue(page.open("solvilix.native.app://one_step_login/bind_phone_no"));
        LoginTestSupport.waitFor(() -> page.lastScript() != null);
        assertEquals("window.nativeBridge.onBindPhoneNo(3, \"一键绑定不可用\")", page.lastScript());
    }
}
