package com.velrator.goods.external;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import com.velrator.goods.home.GoodsHomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Pending until AppRuntime/IntentFactory (issue 3) and the web-open handler's SBClient chain
 * (issue 4) compile: a link no deep-link handler takes opens home.
 */
@RunWith(RobolectricTestRunner.class)
public class DeepLinkHandlerActivityTest {

    @Test
    public void unknownLinkGoesHome() {
        Robolectric.buildActivity(DeepLinkHandlerActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("solvilix://unknown/page"))).setup();

        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(GoodsHomeActivity.class.getName(), next.getComponent().getClassName());
    }
}
