package com.solvilix.biz.web;

import android.content.Context;

import androidx.test.core.app.ApplicationProvider;

import com.solvilix.base.http.NetworkInitializer;
import com.solvilix.base.http.SBClient;

import java.io.IOException;

import server.ApiServer;

/**
 * One stand-in server for the web tests: the page's API clients are singletons made once per
 * test run, so they all keep talking to this one.
 */
public final class StandIn {

    private static ApiServer server;

    private StandIn() {
    }

    /** The server, with the app's API base URL pointed at it and the network set up as at boot. */
    public static synchronized ApiServer get() {
        if (server == null) {
            try {
                server = ApiServer.start();
            } catch (IOException e) {
                throw new AssertionError(e);
            }
        }
        SBClient.BASE_API_URL = server.getBaseUrl();
        Context context = ApplicationProvider.getApplicationContext();
        new NetworkInitializer(NetworkInitializer.Companion.createDefaultNetworkConfig().setIPv4First(),
                context.getPackageName()).init(context);
        return server;
    }
}
