package com.solvilix.biz.web.handler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import androidx.test.core.app.ApplicationProvider;

import com.velrator.goods.common.WechatInitializer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Page WeChat shares as the page asks for them, with the share service WechatInitializer
 * registers; no WeChat app is installed, so the WeChat SDK's own answer decides.
 */
@RunWith(RobolectricTestRunner.class)
public class ShareV2ListenerTest {

    @Before
    public void startSharing() {
        new WechatInitializer().init(ApplicationProvider.getApplicationContext());
    }

    @Test
    public void momentsLinkShareReportsWechatMissing() {
        TestPage p = new TestPage(TestBizActivity.class, new Intent(), ShareV2Listener.class);
        assertTrue(p.open("demoapp.native.app://share/wechat_moments/link?url=https%3A%2F%2Fweb.example%2Fgoods&title=Goods"));
        assertEquals("window.nativeBridge&&window.nativeBridge.onShareResult&&window.nativeBridge.onShareResult(2,\"未安装微信\")",
                p.lastScript());
    }

    @Test
    public void emptyMomentsTextIsRefused() {
        TestPage p = new TestPage(TestBizActivity.class, new Intent(), ShareV2Listener.class);
        assertTrue(p.open("demoapp.native.app://share/wechat_moments/text?text="));
        assertTrue(p.lastScript(), p.lastScript().endsWith("onShareResult(2,\"分享文字不能为空\")"));
    }
}
