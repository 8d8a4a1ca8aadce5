/*
 * Checks two app-wide actions: a logout command sent through AppRuntime reaches listeners
 * registered in AccountEventRegistry, and goToHome launches the home activity.
 * HostInitializer.init runs before the command is sent so that its receiver exists to carry it.
 * The registry is reset after each test so listeners do not leak into the next one.
 */
package app.runtime;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.os.Looper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.atomic.AtomicReference;

import account.AccountEventRegistry;
import account.AccountListener;
import host.HostInitializer;

@RunWith(RobolectricTestRunner.class)
public class AppRuntimeTest {

    @After
    public void tearDown() {
        AccountEventRegistry.reset();
    }

    /** The logout command crosses the broadcast to the receiver the start registered. */
    @Test
    public void logoutCommandRunsTheAccountListeners() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        new HostInitializer(null, "stable64").init(app); // as the start does in every process
        AtomicReference<String> from = new AtomicReference<>();
        AccountEventRegistry.register(new AccountListener() {
            @Override
            public void onLogout(Context context, String processName) {
                from.set(processName);
            }
        });

        AppRuntime.sendLogoutCommand(app);
        // Delivery is asynchronous, so the loop drains the main looper and sleeps 10 ms up to 100
        // times, about one second in total. It stops as soon as the listener has recorded a
        // process name.
        for (int i = 0; i < 100 && from.get() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }

        // The reported process name is the package name, which is the name of the main process.
        assertEquals(app.getPackageName(), from.get());
    }

    @Test
    public void goToHomeStartsTheHomeScreen() {
        Application app = RuntimeEnvironment.getApplication();

        AppRuntime.goToHome(app);

        assertEquals("com.velrator.goods.home.GoodsHomeActivity",
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }
}
