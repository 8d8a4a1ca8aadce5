package com.solvilix.biz.web.handler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import androidx.test.core.app.ApplicationProvider;

import com.solvilix.biz.web.handler.auth.AuthListener;
import com.velrator.goods.common.WechatInitializer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * The page's sign-in through a platform SDK, with the sign-ins of the share service; QQ is a plain
 * stand-in here that never signs anyone in, so the page's request ends in its failure toast.
 */
@RunWith(RobolectricTestRunner.class)
public class AuthListenerTest {

    @Test
    public void qqUserInfoFailsWithTheSdkError() {
        new WechatInitializer().init(ApplicationProvider.getApplicationContext());
        TestPage p = new TestPage(TestBizActivity.class, new Intent(), AuthListener.class);
        assertTrue(p.open("learningapp.native.app://oauth/user_info?channel=qq"));
        assertEquals("授权失败: -1/QQ sign-in is not available/null", ShadowToast.getTextOfLatestToast());
    }
}
