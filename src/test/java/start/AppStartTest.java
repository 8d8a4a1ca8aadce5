/*
 * Drives the app's real start path under Robolectric. The manifest's launcher intent starts the
 * splash screen, and each following screen is built from the intent the previous one started.
 * Before each test, the app's HTTP debug switch points both API base URLs at a local ApiServer, so
 * the test controls sign-in, session checks and a server outage. The waiting helpers alternate
 * idling the main looper with short sleeps, because background work posts its results back to that
 * looper. Every screen or dialog reached is printed with its visible texts.
 */
package start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import app.account.api.AccountApiImpl;
import app.account.api.AccountApiImplTest;
import app.res3.IdRes2;
import app.web.config.AgreementUrlHolder;

import com.solvilix.base.http.HttpDebugUtil;
import com.solvilix.base.http.cookiestore.PersistentCookieStore;
import com.solvilix.base.http.cookiestore.SBCookie;
import com.solvilix.biz.account.user.single.SingleLoginActivity;
import com.solvilix.biz.skeleton.boot.SkeletonBootHelper;
import com.solvilix.biz.web.BayWebViewActivity;
import com.solvilix.biz.web.WebViewIntentBuilder;
import com.solvilix.core.splash.SplashActivity;
import com.velrator.goods.common.GoodsApplication;
import com.velrator.goods.home.GoodsHomeActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import privacyurl.PrivacyUrls;
import server.ApiServer;

/**
 * The start command (see the README): the app starts as Android starts it, with the Application the
 * manifest names, then the launcher activity, against the stand-in server that the app's own
 * debug base-URL switch points the API hosts at. Each screen reached is printed with its texts.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    /**
     * Used both to request the SMS code and to read the last code back from the server's account
     * store.
     */
    private static final String PHONE = "13800138000";

    private ApiServer server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = ApiServer.start();
        // The debug status is switched on, and both the v3 and the older API base URLs are pointed
        // at the local server.
        HttpDebugUtil.setDebugStatus(app, true);
        HttpDebugUtil.setApiV3BaseUrl(app, server.getBaseUrl());
        HttpDebugUtil.setApiBaseUrl(app, server.getBaseUrl());
        System.out.println("== application " + app.getClass().getName() + ", stand-in " + server.getBaseUrl());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void firstStartAsksForPrivacyThenDisagreeQuitsAndAgreeLeadsToLogin() throws Exception {
        // The Robolectric application is the class the manifest names.
        assertTrue(app instanceof GoodsApplication);
        Activity splash = launch();
        Dialog privacy = awaitDialog();
        // the two links open their pages in the app's web page; the dialog stays up
        privacy.findViewById(IdRes2.tv_protocol).performClick();
        assertEquals(AgreementUrlHolder.getAgreementUrl(), awaitNext(splash).getStringExtra(WebViewIntentBuilder.EXTRA_URL));
        privacy.findViewById(IdRes2.tv_privacy_policy).performClick();
        Intent policy = awaitNext(splash);
        assertEquals(BayWebViewActivity.class.getName(), policy.getComponent().getClassName());
        assertEquals(PrivacyUrls.privacyPolicyUrl(app), policy.getStringExtra(WebViewIntentBuilder.EXTRA_URL));
        assertTrue(privacy.isShowing());
        privacy.findViewById(IdRes2.tv_disagree).performClick();
        // The 300 ms gives the refusal handling time to finish before the splash activity is
        // checked to be finishing.
        idle(300);
        assertTrue(splash.isFinishing());
        System.out.println("== disagreed: the app quits");

        // The second launch must show the privacy dialog again after the refusal.
        splash = launch();
        privacy = awaitDialog();
        privacy.findViewById(IdRes2.tv_agree).performClick();
        // The agreement is stored at once, before the next screen is awaited.
        assertTrue(SkeletonBootHelper.isPrivacyAccepted(app));
        Activity login = follow(awaitNext(splash));
        assertTrue(login instanceof SingleLoginActivity);
        // the OAID signal came after the agreement and reached the OAID step of the device initializer
        for (int i = 0; i < 300 && abiReports() == 0; i++) {
            idle(10);
        }
        assertEquals(1, abiReports());
        System.out.println("== OAID ready: the device's ABI report was tracked");
    }

    @Test
    public void signedInStartOpensHomeThenLoginOnceTheSessionEndsAndHomeWhenTheServerIsDown() throws Exception {
        // The boot helper is set up before signing in, which calls the account API outside any
        // launched screen.
        SkeletonBootHelper.getInstance().init(app);
        signIn();

        Activity splash = launch();
        Activity home = follow(awaitNext(splash));
        assertTrue(home instanceof GoodsHomeActivity);
        // The home screen's WebView is found by walking the decor view; its last loaded URL must
        // be the storefront home with immersive mode on.
        assertEquals("https://web.storefront.example/goods-next/home?solvilix_immersive_mode=true",
                shadowOf(findWebView(home.getWindow().getDecorView())).getLastLoadedUrl());
        // No dialog may be showing on a signed-in start.
        assertFalse(ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());

        // Ending the session on the server, using the token from the cookie store, makes the next
        // start go to login.
        server.getState().closeSession(sessionToken());
        splash = launch();
        assertTrue(follow(awaitNext(splash)) instanceof SingleLoginActivity);

        signIn();
        // With the server stopped after a new sign-in, the start must still reach home, so a
        // failed session check does not send the user to login.
        server.stop();
        splash = launch();
        assertTrue(follow(awaitNext(splash)) instanceof GoodsHomeActivity);
    }

    /** The launcher activity of the manifest, started as Android starts it. */
    private Activity launch() throws Exception {
        // The launch intent is resolved from the manifest through the package manager and must
        // name the splash activity.
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertNotNull(intent);
        assertEquals(SplashActivity.class.getName(), intent.getComponent().getClassName());
        return follow(intent);
    }

    private Activity follow(Intent intent) throws Exception {
        // The class is loaded by the name in the intent's component; asSubclass throws if it is
        // not an Activity.
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() takes the activity through create, start and resume and makes it visible; the
        // short idle then lets posted work run before the texts are printed.
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        idle(50);
        print("screen " + type.getSimpleName(), activity.getWindow().getDecorView());
        return activity;
    }

    private Intent awaitNext(Activity from) throws InterruptedException {
        // Up to 1000 rounds of at least 10 ms each, so ten seconds or more before failing;
        // getNextStartedActivity consumes the intent, so each started screen is returned only
        // once.
        for (int i = 0; i < 1000; i++) {
            Intent next = shadowOf(from).getNextStartedActivity();
            if (next != null) {
                return next;
            }
            idle(10);
        }
        throw new AssertionError("no screen followed " + from.getClass().getSimpleName());
    }

    private Dialog awaitDialog() throws InterruptedException {
        for (int i = 0; i < 1000; i++) {
            // Only the latest dialog is checked, and it must be showing, so an earlier dismissed
            // dialog does not count.
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing()) {
                print("dialog", dialog.getWindow().getDecorView());
                return dialog;
            }
            idle(10);
        }
        throw new AssertionError("no dialog");
    }

    /**
     * The first idle runs pending messages, the sleep lets other threads post their results, and
     * the second idle runs those results.
     */
    private static void idle(long millis) throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(millis);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Signs in by SMS through the app's account API, as the login screen does. */
    private void signIn() throws Exception {
        // The account API needs a host activity, taken from AccountApiImplTest; sendCode makes the
        // server record an SMS code, which is read back for the login, and get() blocks until the
        // login finishes.
        AccountApiImpl api = new AccountApiImpl(
                Robolectric.buildActivity(AccountApiImplTest.HostActivity.class).setup().get());
        AccountApiImplTest.sendCode(api, PHONE);
        Object result = AccountApiImplTest.login(api, PHONE, server.getAccounts().lastSmsCode(PHONE)).get();
        System.out.println("== signed in at the stand-in: " + result);
    }

    /** The analytics SDK starts once privacy is accepted. */
    private static int abiReports() {
        // sharedInstance may be null before the SDK starts; an empty list is used then, so the
        // count is 0.
        com.sensorsdata.analytics.android.sdk.SensorsDataAPI analytics =
                com.sensorsdata.analytics.android.sdk.SensorsDataAPI.sharedInstance();
        int count = 0;
        for (org.json.JSONObject event : analytics == null ? java.util.List.<org.json.JSONObject>of() : analytics.getTrackedEvents()) {
            // Events are matched by name, and each matching tracked event adds one.
            count += "arch-cpu_abi".equals(event.optString("event")) ? 1 : 0;
        }
        return count;
    }

    private String sessionToken() {
        // Returns the first cookie named auth_token and fails the test when none is stored.
        for (SBCookie cookie : PersistentCookieStore.getIntance(app).getCookies()) {
            if (cookie.name().equals("auth_token")) {
                return cookie.value();
            }
        }
        throw new AssertionError("no session cookie");
    }

    /**
     * Depth-first search that returns the first WebView found, or null if the tree holds none.
     */
    private static WebView findWebView(View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                WebView found = findWebView(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static void print(String title, View root) {
        StringBuilder texts = new StringBuilder();
        collectTexts(root, texts);
        System.out.println("== " + title + ":" + texts);
    }

    private static void collectTexts(View view, StringBuilder texts) {
        // A view that is not VISIBLE is skipped with its whole subtree, so hidden texts are not
        // printed.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Each non-empty TextView text, buttons included, is added in brackets in tree order,
        // giving for two views " [first] [second]".
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.append(" [").append(((TextView) view).getText()).append(']');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
