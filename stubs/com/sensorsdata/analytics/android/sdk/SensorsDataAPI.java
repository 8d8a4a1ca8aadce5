package com.sensorsdata.analytics.android.sdk;

import android.content.Context;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Stand-in for the analytics SDK (not served here). Like the SDK it merges super properties and the login id
 * into each tracked event and keeps the events in its local store; it uploads nothing (no run may call the
 * analytics host the app names), so the store only grows until {@link #flush()} marks them sent.
 */
public class SensorsDataAPI {

    private static SensorsDataAPI sInstance;

    private final String serverUrl;
    private final boolean logEnabled;
    private final JSONObject superProperties = new JSONObject();
    private final List<JSONObject> stored = new ArrayList<>();
    private final List<JSONObject> sent = new ArrayList<>();
    private String loginId;

    private SensorsDataAPI(SAConfigOptions options) {
        serverUrl = options.serverUrl;
        logEnabled = options.logEnabled;
    }

    public static synchronized void startWithConfigOptions(Context context, SAConfigOptions options) {
        if (sInstance == null) {
            sInstance = new SensorsDataAPI(options);
        }
    }

    /** Null until {@link #startWithConfigOptions} ran. */
    public static synchronized SensorsDataAPI sharedInstance() {
        return sInstance;
    }

    public synchronized void registerSuperProperties(JSONObject properties) {
        try {
            for (Iterator<String> it = properties.keys(); it.hasNext(); ) {
                String key = it.next();
                superProperties.put(key, properties.get(key));
            }
        } catch (JSONException ignored) {
        }
    }

    public synchronized void login(String id) {
        loginId = id;
    }

    public synchronized void logout() {
        loginId = null;
    }

    public synchronized void track(String eventName, JSONObject properties) {
        try {
            JSONObject event = new JSONObject();
            event.put("event", eventName);
            JSONObject merged = new JSONObject(superProperties.toString());
            if (properties != null) {
                for (Iterator<String> it = properties.keys(); it.hasNext(); ) {
                    String key = it.next();
                    merged.put(key, properties.get(key));
                }
            }
            event.put("properties", merged);
            if (loginId != null) {
                event.put("distinct_id", loginId);
            }
            stored.add(event);
            if (logEnabled) {
                Log.d("SA.StandIn", serverUrl + " <- " + event);
            }
        } catch (JSONException ignored) {
        }
    }

    public synchronized void flush() {
        sent.addAll(stored);
        stored.clear();
    }

    /** Every event tracked so far, sent or not, oldest first. */
    public synchronized List<JSONObject> getTrackedEvents() {
        List<JSONObject> all = new ArrayList<>(sent);
        all.addAll(stored);
        return all;
    }
}
