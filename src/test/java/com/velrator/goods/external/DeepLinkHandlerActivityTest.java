/*
 * Launches the deep-link activity with VIEW intents and checks where it sends the user. Unknown or
 * incomplete links start home. A web-open link for a signed-in user starts the web page plus a
 * back-home entry and then finishes. setUp points the app's V3 API at a local ApiServer, clears
 * cookies and brings up networking and the user module; tearDown restores the URL and stops the
 * server.
 */
package com.velrator.goods.external;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.solvilix.base.http.NetworkInitializer;
import com.solvilix.base.http.SBClient;
import com.solvilix.base.http.cookiestore.PersistentCookieStore;
import com.solvilix.base.http.cookiestore.SBCookie;
import com.solvilix.biz.account.user.UserModule;
import com.solvilix.biz.web.WebViewIntentBuilder;
import com.velrator.goods.common.LoginConfigProvider;
import com.velrator.goods.home.GoodsHomeActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.URI;

import okhttp3.Cookie;
import server.ApiServer;
import server.ServerState;
import service.ServiceLocator;

@RunWith(RobolectricTestRunner.class)
public class DeepLinkHandlerActivityTest {

    private ApiServer server;
    private String savedV3Url;

    @Before
    public void setUp() throws Exception {
        server = ApiServer.start();
        // The base URL is a static field, so it is saved here and put back in tearDown; this keeps
        // the local server's address out of later tests.
        savedV3Url = SBClient.BASE_API_V3_URL;
        SBClient.BASE_API_V3_URL = server.getBaseUrl();
        Application app = RuntimeEnvironment.getApplication();
        // Empties the persistent cookie store so no session left by another test signs the user
        // in.
        PersistentCookieStore.getIntance(app).removeAll();
        new NetworkInitializer(NetworkInitializer.Companion.createDefaultNetworkConfig().setIPv4First(),
                app.getPackageName()).init(app);
        // as AccountInitializer registers the account module at start
        new UserModule(LoginConfigProvider.INSTANCE.createLoginConfig()).registerModule(ServiceLocator.getInstance());
    }

    @After
    public void tearDown() {
        SBClient.BASE_API_V3_URL = savedV3Url;
        server.stop();
    }

    /** A link no deep-link handler takes opens home. */
    @Test
    public void unknownLinkGoesHome() {
        Robolectric.buildActivity(DeepLinkHandlerActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("solvilix://unknown/page"))).setup();

        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(GoodsHomeActivity.class.getName(), next.getComponent().getClassName());
    }

    /** The web-open link without its url goes home too. */
    @Test
    public void webOpenLinkWithoutUrlGoesHome() {
        Robolectric.buildActivity(DeepLinkHandlerActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("solvilix://web/open"))).setup();

        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(GoodsHomeActivity.class.getName(), next.getComponent().getClassName());
    }

    /**
     * solvilix://web/open?url= for a signed-in user opens the page over a back-home entry and
     * closes the link screen.
     */
    @Test
    public void webOpenLinkOpensThePage() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Registers a user on the server and opens a session for it; the session id becomes the
        // cookie below.
        ServerState.User user = server.getState().addUser("13800138000", "tester");
        String session = server.getState().openSession(user.id);
        PersistentCookieStore.getIntance(app).add(URI.create(server.getBaseUrl()), new SBCookie(
                new Cookie.Builder().name(ServerState.SESSION_COOKIE).value(session).domain("127.0.0.1").path("/").build()));
        String page = "https://web.example/goods-next/item?id=7";

        DeepLinkHandlerActivity activity = Robolectric.buildActivity(DeepLinkHandlerActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("solvilix://web/open?url=" + Uri.encode(page)))).setup().get();
        // Polls for up to about 5 s (50 rounds of 100 ms), idling the main looper each round so
        // results posted from background work are handled.
        for (int i = 0; i < 50 && !activity.isFinishing(); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }

        assertTrue(activity.isFinishing());
        // one startActivities call: the page on top of the back-home entry
        Intent web = shadowOf(activity).getNextStartedActivity();
        // The test reads the web intent first and the back-home intent second.
        Intent back = shadowOf(activity).getNextStartedActivity();
        // The page URL arrives in the builder's URL extra unchanged.
        assertEquals(page, web.getStringExtra(WebViewIntentBuilder.EXTRA_URL));
        assertEquals("com.solvilix.backhome", back.getAction());
    }
}
