/*
 * Opens share links through ShareV2Listener on a page hosted in TestBizActivity and checks the
 * onShareResult script the page gets. Each test first runs WechatInitializer so a share service is
 * registered. The recreation test restores the listener's pending share from saved state. It then
 * sends WeChat answers through WXEntryActivity to show that only the answer whose transaction uuid
 * matches the saved one reaches the page.
 */
package com.solvilix.biz.web.handler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.velrator.goods.wxapi.WXEntryActivity;
import com.velrator.goods.wxapi.WXEntryActivityTest;

import org.robolectric.Robolectric;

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
        // With no WeChat app the share is answered at once, with code 2, instead of waiting for a
        // reply from WeChat.
        assertTrue(p.open("demoapp.native.app://share/wechat_moments/link?url=https%3A%2F%2Fweb.example%2Fgoods&title=Goods"));
        assertEquals("window.nativeBridge&&window.nativeBridge.onShareResult&&window.nativeBridge.onShareResult(2,\"未安装微信\")",
                p.lastScript());
    }

    @Test
    public void wechatAnswerAfterRecreationReachesThePageOnlyForItsShare() {
        Application app = ApplicationProvider.getApplicationContext();
        TestPage p = new TestPage(TestBizActivity.class, new Intent(), ShareV2Listener.class);
        // the page was recreated while WeChat was open: its last share comes back from the saved state
        Bundle saved = new Bundle();
        // The key joins a fixed prefix with the share tag; its value, u1, is the uuid the listener
        // waits for.
        saved.putString("wechat_share_key_last_uuid" + "webview_share_v2_wx_sharing", "u1");
        p.container.dispatchRestoreInstanceState(saved);

        SendMessageToWX.Resp other = new SendMessageToWX.Resp();
        other.errCode = -2;
        // The transaction joins tag and uuid with "#"; u0 differs from the saved u1, so this
        // answer is dropped and the page gets no script.
        other.transaction = "{\"uuid\":\"webview_share_v2_wx_sharing#u0\",\"action\":2,\"isFrd\":false}";
        Robolectric.buildActivity(WXEntryActivity.class, WXEntryActivityTest.answerFromWechat(app, other)).create();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(p.lastScript());

        SendMessageToWX.Resp cancelled = new SendMessageToWX.Resp();
        // -2 is the WeChat SDK's user-cancel code, which reaches the page as result 1.
        cancelled.errCode = -2;
        cancelled.transaction = "{\"uuid\":\"webview_share_v2_wx_sharing#u1\",\"action\":2,\"isFrd\":false}";
        Robolectric.buildActivity(WXEntryActivity.class, WXEntryActivityTest.answerFromWechat(app, cancelled)).create();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(p.lastScript(), p.lastScript().endsWith("onShareResult(1,\"分享取消\")"));
    }

    @Test
    public void emptyMomentsTextIsRefused() {
        TestPage p = new TestPage(TestBizActivity.class, new Intent(), ShareV2Listener.class);
        // An empty text is refused before any share starts, with code 2.
        assertTrue(p.open("demoapp.native.app://share/wechat_moments/text?text="));
        assertTrue(p.lastScript(), p.lastScript().endsWith("onShareResult(2,\"分享文字不能为空\")"));
    }
}
