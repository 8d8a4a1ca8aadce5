package com.solvilix.base.http.cellular;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import androidx.test.core.app.ApplicationProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import app.res3.IdRes2;

@RunWith(RobolectricTestRunner.class)
public class NetworkTipTest {

    @Test
    public void tipOpensAndItsEnableButtonTurnsCellularAssistOn() {
        Application app = ApplicationProvider.getApplicationContext();
        NetworkTipManager.init(app);

        NetworkTipManager.getInstance().showNetworkTip();

        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(NetworkTipActivity.class.getName(), started.getComponent().getClassName());
        ActivityController<NetworkTipActivity> tip =
                Robolectric.buildActivity(NetworkTipActivity.class, started).setup();
        tip.get().findViewById(IdRes2.tools_media_tv_enable).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(tip.get().isFinishing());
        assertTrue(NetworkOptimizationHelper.isCellularAssistEnabled());
        // shown once per cool-down, and not again once assist is on
        assertFalse(NetworkTipManager.getInstance().shouldShowNetworkTip());
        // the smart-routing client is only for the listed packages
        assertFalse(MobileNetworkOptUtil.isSBClientNew(app));
    }
}
