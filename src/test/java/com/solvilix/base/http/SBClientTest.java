/*
 * Sends real requests through the v3 client from SBClient to a local ApiServer. Before each test,
 * both base URL statics are pointed at that server and NetworkInitializer runs as the app runs it.
 * The local Api interface declares three endpoints, and Recorder keeps whether onSuccess ran or
 * which RespException reached onFailure. Tests cover the client's timeout and DNS setup, headers
 * and cookies on requests, routing of 401 to handlers registered in HostEnv, the exception types
 * for 404 and dropped connections, and the debug override of the v3 host. The HostEnv handler list
 * is static, so it is cleared both before and after each test.
 */
package com.solvilix.base.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import androidx.test.core.app.ApplicationProvider;

import com.solvilix.base.http.exception.HttpRespException;
import com.solvilix.base.http.exception.NetworkRespException;
import com.solvilix.base.http.exception.RespException;
import com.solvilix.base.http.resp.v3.HostEnv;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import rx.Observable;
import server.ApiServer;
import server.ServerState;

/**
 * Requests through SBClient.getInstanceV3, with the API hosts pointed at the backend stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class SBClientTest {

    interface Api {
        @GET("api/v3/users/me")
        Observable<Object> me();

        @GET("api/v3/nothing-here")
        Observable<Object> missing();

        @POST("api/v3/page-logs")
        Observable<Object> pageLog(@Body Object log);
    }

    /** The legacy handler, recording what reaches it. */
    static class Recorder extends SBRespHandler<Object> {
        RespException failure;
        boolean succeeded;

        @Override public void onSuccess(Object model) { succeeded = true; }
        @Override public void onFailure(RespException t) { failure = t; }
    }

    private final Context context = ApplicationProvider.getApplicationContext();
    private ApiServer server;

    @Before
    public void setUp() throws Exception {
        server = ApiServer.start();
        // Both URLs are set so that requests reach the local server whichever base a client uses.
        SBClient.BASE_API_URL = server.getBaseUrl();
        SBClient.BASE_API_V3_URL = server.getBaseUrl();
        // as GoodsSkeletonApp configures it
        new NetworkInitializer(NetworkInitializer.Companion.createDefaultNetworkConfig().setIPv4First(),
                context.getPackageName()).init(context);
        // A handler left from an earlier test would otherwise intercept 401 answers here.
        HostEnv.getSBRespHandlers().clear();
    }

    @After
    public void tearDown() {
        server.stop();
        HostEnv.getSBRespHandlers().clear();
    }

    private Api api() {
        return SBClient.getInstanceV3(context).getClient().create(Api.class);
    }

    @Test
    public void networkInitializerBuildsTheClientThatRequestsGoThrough() {
        // 10_000 ms is the read timeout taken from the default network config built in setUp.
        assertEquals(10_000, SBClient.getNetworkConfig().getReadTimeoutMs());
        assertTrue(SBClient.getInstanceV3(context).getHttpClient().dns() instanceof TimeoutFallbackDns);
    }

    @Test
    public void requestCarriesAppHeadersAndCookiesFromAnEarlierResponse() {
        api().me().subscribe(new Recorder());        // 401, but the answer sets the CSRF cookie
        Recorder post = new Recorder();
        // On this second request the client's cookie store already holds the CSRF cookie from the
        // first answer. The client sends that cookie back with a matching X-CSRFToken header.
        api().pageLog(java.util.Collections.singletonMap("page_id", 7)).subscribe(post);

        assertTrue(post.succeeded);   // the stand-in checks X-CSRFToken against the cookie
        assertEquals("{\"page_id\":7}", server.getState().getPageLogs().get(0));
        List<ServerState.RecordedRequest> requests = server.getState().getRequests();
        // The last recorded request is the post, because the 401 call was made first.
        ServerState.RecordedRequest last = requests.get(requests.size() - 1);
        assertTrue(last.userAgent, last.userAgent.startsWith("bayAgent/1.1 Android/"));
        assertTrue(last.userAgent, last.userAgent.contains(" " + context.getPackageName() + "/"));
        assertEquals("2.2", last.apiVersion);
        assertNotNull(last.cookies.get(ServerState.CSRF_COOKIE));
        assertEquals(last.cookies.get(ServerState.CSRF_COOKIE), last.csrfToken);
        // The recorded referer lacks the base URL's trailing slash, which is why one is appended
        // before comparing.
        assertEquals(server.getBaseUrl(), last.referer + "/");
    }

    @Test
    public void v3Status401ReachesTheHostEnvHandler() {
        final com.solvilix.base.http.resp.v3.RespException[] seen = {null};
        HostEnv.addSBRespHandler(context, new com.solvilix.base.http.resp.v3.sb.SBRespHandler<Object>() {
            @Override
            public boolean on401(com.solvilix.base.http.resp.v3.RespException e) {
                seen[0] = e;
                return true;
            }
        });
        Recorder handler = new Recorder();

        api().me().subscribe(handler);

        // The HostEnv handler returned true from on401, and the legacy handler's failure field
        // stays null.
        assertEquals(401, seen[0].getHttpCode());
        assertEquals(null, handler.failure);
    }

    @Test
    public void notFoundAndDroppedConnectionBecomeTheirExceptions() {
        Recorder notFound = new Recorder();
        api().missing().subscribe(notFound);
        // Stopping the server before the second call makes its connection fail. That failure maps
        // to NetworkRespException rather than an HTTP status.
        server.stop();
        Recorder dropped = new Recorder();
        api().me().subscribe(dropped);

        assertEquals(404, ((HttpRespException) notFound.failure).getHttpCode());
        assertEquals("Not found: /api/v3/nothing-here", notFound.failure.getMessage());
        assertTrue(dropped.failure instanceof NetworkRespException);
    }

    @Test
    public void debugOverridePointsV3AtAnotherHost() throws Exception {
        ApiServer other = ApiServer.start();
        try {
            // Debug status is switched on together with the override URL, and switched off again
            // in finally so later tests use the normal host.
            HttpDebugUtil.setDebugStatus(context, true);
            HttpDebugUtil.setApiV3BaseUrl(context, other.getBaseUrl());

            api().me().subscribe(new Recorder());

            // Exactly one request reached the second server, so the v3 client used the override
            // URL.
            assertEquals(1, other.getState().getRequests().size());
        } finally {
            HttpDebugUtil.setDebugStatus(context, false);
            other.stop();
        }
    }
}
