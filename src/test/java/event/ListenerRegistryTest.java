/*
 * Checks ListenerRegistry's delivery. A registered HomeWatcher receives a BackHomeEvent posted
 * from another thread, and receives it on the main thread. An unrelated object reaches no handler,
 * and after unregister nothing more arrives.
 */
package event;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import timezone.dialog.BackHomeEvent;

@RunWith(RobolectricTestRunner.class)
public class ListenerRegistryTest {

    /**
     * Records which thread each BackHomeEvent handler call runs on.
     */
    public static class HomeWatcher {
        final List<String> seen = new ArrayList<>();

        public void onEventMainThread(BackHomeEvent event) {
            seen.add(Thread.currentThread() == Looper.getMainLooper().getThread() ? "main" : "other");
        }
    }

    @Test
    public void postedEventReachesRegisteredListenerOnMainThreadUntilUnregistered() throws Exception {
        HomeWatcher watcher = new HomeWatcher();
        ListenerRegistry.register(watcher);

        Thread poster = new Thread(() -> ListenerRegistry.post(new BackHomeEvent()));
        poster.start();
        // Joining first means the post is made before the main looper is idled, so a delivery
        // queued there runs during the idle.
        poster.join();
        shadowOf(Looper.getMainLooper()).idle();
        ListenerRegistry.post(new Object()); // not a BackHomeEvent: no handler takes it

        ListenerRegistry.unregister(watcher);
        ListenerRegistry.post(new BackHomeEvent());

        // One entry, from the first post only; the post after unregister adds nothing.
        assertEquals(1, watcher.seen.size());
        assertEquals("main", watcher.seen.get(0));
    }
}
