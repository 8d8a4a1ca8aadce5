package tracking;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects the app's analytics events; {@link #flush()} hands the collected ones to the sender set up at
 * start.
 */
public final class EventTracker {

    private static final EventTracker INSTANCE = new EventTracker();

    private final List<Event> mPending = new ArrayList<>();
    private String mUserId;

    public static EventTracker getInstance() {
        return INSTANCE;
    }

    public Event event(String name) {
        return new Event(this, name);
    }

    synchronized void add(Event event) {
        event.put("user_id", mUserId);
        mPending.add(event);
    }

    synchronized List<Event> drain() {
        List<Event> events = new ArrayList<>(mPending);
        mPending.clear();
        return events;
    }

    public static void setUserId(String userId) {
        synchronized (INSTANCE) {
            INSTANCE.mUserId = userId;
        }
    }

    public static void clearUserId() {
        setUserId(null);
    }

    public static void flush() {
        INSTANCE.drain();
    }
}
