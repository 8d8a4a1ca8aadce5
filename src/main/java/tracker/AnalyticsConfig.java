/*
 * Settings for the analytics SDK, made through AnalyticsConfigBuilder. The builder collects the
 * server URL, app id, namespace and debug flag, and build() fixes them. start() launches the SDK
 * with them and registers app_id and namespace as super properties, so every later event carries
 * them. onOaidReady later adds the OAID as one more super property.
 */
package tracker;

import android.content.Context;
import android.text.TextUtils;

import com.sensorsdata.analytics.android.sdk.SAConfigOptions;
import com.sensorsdata.analytics.android.sdk.SensorsDataAPI;

import org.json.JSONException;
import org.json.JSONObject;

import oaid.OaidInitializer;

/**
 * Where {@link tracking.EventTracker} sends its events: the analytics SDK at {@code serverUrl}, with the app id
 * and namespace on every event.
 */
public class AnalyticsConfig {

    private final Context mContext;
    private final String mServerUrl;
    private final String mAppId;
    private final String mNamespace;
    private final boolean mDebug;

    private AnalyticsConfig(AnalyticsConfigBuilder builder) {
        mContext = builder.mContext;
        mServerUrl = builder.mServerUrl;
        mAppId = builder.mAppId;
        mNamespace = builder.mNamespace;
        mDebug = builder.mDebug;
    }

    /** Starts the analytics SDK; called by {@link tracking.EventTracker#init(AnalyticsConfig)}. */
    public void start() {
        // The debug flag only switches on the SDK's logging; it does not change where events go.
        SensorsDataAPI.startWithConfigOptions(mContext, new SAConfigOptions(mServerUrl).enableLog(mDebug));
        JSONObject properties = new JSONObject();
        // The keys are literals and the values are strings, so the JSONException this catch
        // swallows cannot arise here.
        try {
            properties.put("app_id", mAppId);
            properties.put("namespace", mNamespace);
        } catch (JSONException ignored) {
        }
        SensorsDataAPI.sharedInstance().registerSuperProperties(properties);
    }

    /** Adds the OAID, once known, to every later event of a started SDK. */
    public static void onOaidReady(Context context) {
        // The null check covers an SDK that start() has not launched yet. In that case, or while
        // the OAID is still empty, nothing is registered and nothing retries, so the caller has to
        // call again later.
        SensorsDataAPI api = SensorsDataAPI.sharedInstance();
        String oaid = OaidInitializer.getOaid();
        if (api == null || TextUtils.isEmpty(oaid)) {
            return;
        }
        JSONObject properties = new JSONObject();
        try {
            properties.put("oaid", oaid);
        } catch (JSONException ignored) {
        }
        api.registerSuperProperties(properties);
    }

    public static class AnalyticsConfigBuilder {
        private final Context mContext;
        private final String mServerUrl;
        private final String mAppId;
        private final String mNamespace;
        private boolean mDebug;

        public AnalyticsConfigBuilder(Context context, String serverUrl, String appId, String namespace) {
            // Keeps the application context, so the config does not hold on to an activity passed
            // in.
            mContext = context.getApplicationContext();
            mServerUrl = serverUrl;
            mAppId = appId;
            mNamespace = namespace;
        }

        /**
         * Defaults to false; it only feeds enableLog in start().
         */
        public AnalyticsConfigBuilder debug(boolean debug) {
            mDebug = debug;
            return this;
        }

        public AnalyticsConfig build() {
            return new AnalyticsConfig(this);
        }
    }
}
