package tracking;

import com.sensorsdata.analytics.android.sdk.SensorsDataAPI;

import java.util.ArrayList;
import java.util.List;

import tracker.AnalyticsConfig;

/**
 * Collects the app's analytics events and hands them to the analytics SDK once {@link #init(AnalyticsConfig)}
 * started it; events sent before that wait for it. {@link #flush()} pushes out what was collected.
 */
public final class EventTracker {

    private static final EventTracker INSTANCE = new EventTracker();

    private final List<Event> mPending = new ArrayList<>();
    private String mUserId;
    private Event.Common mCommon;

    public static EventTracker getInstance() {
        return INSTANCE;
    }

    /** Device and app properties added to every event from now on. */
    public static void init(Event.Common common) {
        synchronized (INSTANCE) {
            INSTANCE.mCommon = common;
        }
    }

    /** Starts the analytics SDK and hands it the events collected so far. */
    public static void init(AnalyticsConfig config) {
        config.start();
        synchronized (INSTANCE) {
            INSTANCE.deliver(SensorsDataAPI.sharedInstance());
        }
    }

    public Event event(String name) {
        return new Event(this, name);
    }

    synchronized void add(Event event) {
        event.put("user_id", mUserId);
        if (mCommon != null) {
            mCommon.applyTo(event);
        }
        mPending.add(event);
        deliver(SensorsDataAPI.sharedInstance());
    }

    private void deliver(SensorsDataAPI api) {
        if (api == null) {
            return;
        }
        for (Event event : drain()) {
            api.track(event.getName(), event.getProperties());
        }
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
        SensorsDataAPI api = SensorsDataAPI.sharedInstance();
        INSTANCE.deliver(api);
        if (api != null) {
            api.flush();
        }
    }
}
