/*
 * Sets up privacy settings through PrivacyInitializer with two enabled items and an interceptor.
 * It then opens the privacy screen and checks which menu rows show and where the user-agreement
 * row leads. tearDown clears the provider so these settings do not carry over into other tests.
 */
package com.solvilix.biz.app.sdk.home.user.privacy;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.solvilix.biz.common.utils.LinkDispatcher;
import com.solvilix.biz.web.WebViewIntentBuilder;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

import app.res2.ViewIds;
import privacy.PrivacyInitializer;
import privacyconfig.PrivacySettingsProvider;

/**
 * The privacy screen with the settings the app publishes at start (GoodsSkeletonApp: two rows,
 * the agreement rows opened through its interceptor).
 */
@RunWith(RobolectricTestRunner.class)
public class PrivacySettingsActivityTest {

    private static final String AGREEMENT = "https://web.example/goods-next/user-agreement";

    @After
    public void tearDown() {
        PrivacySettingsProvider.INSTANCE.set(null);
    }

    @Test
    public void userAgreementRowOpensTheGoodsAgreementThroughTheInterceptor() {
        // Because of the &&, openLinkInRenderable is called only for USER_AGREEMENT. Any other
        // item gets false without anything being opened.
        new PrivacyInitializer(new PrivacySettings.PrivacySettingsBuilder()
                .setEnabledItems(Arrays.asList(PrivacySettingsItem.PRIVACY_POLICY, PrivacySettingsItem.USER_AGREEMENT))
                .setInterceptor((activity, item) -> item == PrivacySettingsItem.USER_AGREEMENT
                        && LinkDispatcher.openLinkInRenderable(activity, AGREEMENT))
                .build()).init(RuntimeEnvironment.getApplication());

        PrivacySettingsActivity activity = Robolectric.buildActivity(PrivacySettingsActivity.class,
                PrivacySettingsActivity.createIntent(RuntimeEnvironment.getApplication())).setup().get();

        // The two enabled items show as these two rows. The young row stays gone because its item
        // is not in the enabled list.
        assertEquals(View.VISIBLE, activity.findViewById(ViewIds.menu_privacy_policy).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(ViewIds.menu_service_policy).getVisibility());
        assertEquals(View.GONE, activity.findViewById(ViewIds.menu_young).getVisibility());

        activity.findViewById(ViewIds.menu_service_policy).performClick();
        // The started activity is the web page, with the agreement address in EXTRA_URL.
        Intent page = shadowOf(activity).getNextStartedActivity();
        assertEquals(AGREEMENT, page.getStringExtra(WebViewIntentBuilder.EXTRA_URL));
    }
}
