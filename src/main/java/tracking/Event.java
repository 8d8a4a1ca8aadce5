/*
 * An analytics event gathers its properties through chained put calls, and send hands it to its
 * EventTracker after stamping the current time. Common holds the device and app properties that
 * EventBuilder collects, plus an optional OaidProvider. It fills these into an event without
 * overwriting keys the event already has. EventBuilder stores each of its properties as a String.
 */
package tracking;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;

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
            // JSONObject.put replaces an existing key, so the last put with the same key wins. On
            // Android a null value removes the key. A non-finite number makes put throw, which is
            // rethrown as IllegalArgumentException naming the key.
            mProperties.put(key, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(key, e);
        }
        return this;
    }

    public void send() {
        // The time is set at send, so any value the caller put under "time" is overwritten.
        put("time", System.currentTimeMillis());
        mTracker.add(this);
    }

    public String getName() {
        return mName;
    }

    /**
     * Returns the live object, not a copy, so changes made through it show up in what the tracker
     * delivers.
     */
    public JSONObject getProperties() {
        return mProperties;
    }

    /** Supplies the OAID when an event is sent; it may still be null then. */
    public interface OaidProvider {
        String getOaid();
    }

    /**
     * The device and app properties that {@link EventTracker#init(Common)} adds to every event.
     */
    public static final class Common {
        private final JSONObject mProperties;
        private final OaidProvider mOaidProvider;

        Common(JSONObject properties, OaidProvider oaidProvider) {
            mProperties = properties;
            mOaidProvider = oaidProvider;
        }

        void applyTo(Event event) {
            for (Iterator<String> it = mProperties.keys(); it.hasNext(); ) {
                String key = it.next();
                // Keys the event already has win over the common ones. For example, an event put
                // with model "X" keeps "X" even if Common holds another model.
                if (!event.mProperties.has(key)) {
                    event.put(key, mProperties.opt(key));
                }
            }
            // The OAID is read when the event is applied, so an early event gets whatever getOaid
            // returns then. If that is null, put leaves the key out.
            if (mOaidProvider != null && !event.mProperties.has("oaid")) {
                event.put("oaid", mOaidProvider.getOaid());
            }
        }
    }

    public static final class EventBuilder {
        private final JSONObject mProperties = new JSONObject();
        private OaidProvider mOaidProvider;

        public EventBuilder(Context context) {
        }

        private EventBuilder set(String key, String value) {
            try {
                mProperties.put(key, value);
            } catch (JSONException e) {
                throw new IllegalArgumentException(key, e);
            }
            return this;
        }

        public EventBuilder osVersion(String value) {
            return set("os_version", value);
        }

        public EventBuilder appVersion(String value) {
            return set("app_version", value);
        }

        public EventBuilder appId(String value) {
            return set("app_id", value);
        }

        public EventBuilder brand(String value) {
            return set("brand", value);
        }

        public EventBuilder model(String value) {
            return set("model", value);
        }

        public EventBuilder packageName(String value) {
            return set("package_name", value);
        }

        public EventBuilder flavor(String value) {
            return set("flavor", value);
        }

        public EventBuilder oaidProvider(OaidProvider provider) {
            mOaidProvider = provider;
            return this;
        }

        public Common build() {
            // Common keeps this builder's JSONObject itself, so calling a setter after build also
            // changes that Common.
            return new Common(mProperties, mOaidProvider);
        }
    }
}
