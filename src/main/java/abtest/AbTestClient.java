package abtest;

import android.annotation.SuppressLint;
import android.content.Context;

import com.solvilix.base.http.Model;
import com.solvilix.base.http.SBClient;

import logging.Logger;

import prefs.PreferenceStore;

import retrofit2.http.GET;
import retrofit2.http.Query;
import rx.Observable;
import rx.schedulers.Schedulers;

/**
 * The app's A/B experiments. Each experiment's group (or config value) comes from the A/B
 * endpoint of the v3 API and is kept locally; reads are local and fall back to the caller's
 * default while nothing is stored, so an experiment fetched now applies from the next read.
 */
public class AbTestClient {

    private static final String TAG = "AbTestClient";
    private static final String KEY_PREFIX = "abtest_group_";

    interface AbTestApi {
        @GET("api/v3/abtest")
        Observable<Plan> fetchPlan(@Query("experiment") String experimentId);
    }

    static class Plan extends Model {
        String experiment;
        String group;
    }

    public static String getGroup(Context context, String experimentId, String defaultGroup) {
        return PreferenceStore.getString(context, KEY_PREFIX + experimentId, defaultGroup);
    }

    public static String getValue(Context context, String key, String defaultValue) {
        return getGroup(context, key, defaultValue);
    }

    public static void clear(Context context, String key) {
        PreferenceStore.remove(context, KEY_PREFIX + key);
    }

    /** Fetches the experiment's group now and stores it; a failure keeps the stored one. */
    @SuppressLint("CheckResult")
    public static void refresh(final Context context, final String experimentId) {
        getVariant(context, experimentId, null)
                .subscribeOn(Schedulers.io())
                .subscribe(group -> { }, e -> Logger.error(TAG, e));
    }

    /** Same as refresh: the stored group is replaced by the server's current one. */
    public static void reset(Context context, String experimentId) {
        refresh(context, experimentId);
    }

    /** The server's group for the experiment (stored for later reads), or the default when it has none. */
    public static Observable<String> getVariant(final Context context, final String experimentId,
                                                final String defaultGroup) {
        final Context appContext = context.getApplicationContext();
        return SBClient.getInstanceV3(appContext).getClient().create(AbTestApi.class)
                .fetchPlan(experimentId)
                .map(plan -> {
                    if (plan == null || plan.group == null) {
                        return defaultGroup;
                    }
                    PreferenceStore.putString(appContext, KEY_PREFIX + experimentId, plan.group);
                    return plan.group;
                });
    }
}
