package com.solvilix.biz.account.user.single;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import androidx.test.core.app.ApplicationProvider;

import com.solvilix.base.http.HttpDebugUtil;
import com.solvilix.base.http.NetworkInitializer;
import com.solvilix.biz.account.user.AccountInitializer;
import com.velrator.goods.common.LoginConfigProvider;

import java.util.function.BooleanSupplier;

import server.ApiServer;

/** Starts the stand-in server and the app's network and account start-up, as GoodsSkeletonApp does. */
public final class LoginTestSupport {

    private LoginTestSupport() {
    }

    public static ApiServer start() throws Exception {
        ApiServer server = startNetwork();
        Context context = ApplicationProvider.getApplicationContext();
        new AccountInitializer(LoginConfigProvider.INSTANCE.createLoginConfig()).init(context);
        return server;
    }

    /** The stand-in server and the app's network, before the account start-up. */
    public static ApiServer startNetwork() throws Exception {
        Context context = ApplicationProvider.getApplicationContext();
        ApiServer server = ApiServer.start();
        new NetworkInitializer(NetworkInitializer.Companion.createDefaultNetworkConfig(),
                context.getPackageName()).init(context);
        HttpDebugUtil.setDebugStatus(context, true);
        HttpDebugUtil.setApiV3BaseUrl(context, server.getBaseUrl());
        HttpDebugUtil.setApiBaseUrl(context, server.getBaseUrl());
        return server;
    }

    /** Runs the main looper until the condition holds (requests run on background threads). */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("timed out", condition.getAsBoolean());
    }
}
