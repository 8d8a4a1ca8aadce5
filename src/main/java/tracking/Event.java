package tracking;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One analytics event: a name, its properties and the time it was sent.
 */
public class Event {

    private final EventTracker mTracker;
    private final JSONObject mProperties = new JSONObject();
    private final String mName;

    Event(EventTracker tracker, String name) {
        mTracker = tracker;
        mName = name;
    }

    public Event put(String key, Object value) {
        try {
            mProperties.put(key, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(key, e);
        }
        return this;
    }

    public void send() {
        put("time", System.currentTimeMillis());
        mTracker.add(this);
    }

    public String getName() {
        return mName;
    }

    public JSONObject getProperties() {
        return mProperties;
    }
}
