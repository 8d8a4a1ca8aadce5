package abtest;

import android.content.Context;

import logging.Logger;
import prefs.PreferenceStore;
import rx.schedulers.Schedulers;

/**
 * The user's group in an A/B test, kept from the last refresh so it can be read at once.
 */
public final class AbTestClient {

    private static final String TAG = "AbTestClient";
    private static final String KEY_PREFIX = "key_abtest_group_";

    private AbTestClient() {
    }

    /**
     * Asks the server for the user's plan in the test and keeps it for later getGroup calls.
     */
    public static void refresh(Context context, String testId) {
        final Context appContext = context.getApplicationContext();
        AbTestService.from(appContext)
                .fetchPlan(testId)
                .subscribeOn(Schedulers.io())
                .subscribe(
                        plan -> PreferenceStore.putString(appContext, KEY_PREFIX + testId, plan.userTestPlan),
                        error -> Logger.error(TAG, "refresh " + testId + " failed", error));
    }

    /**
     * The group of the last refresh, or defaultGroup when none was kept.
     */
    public static String getGroup(Context context, String testId, String defaultGroup) {
        String group = PreferenceStore.getString(context, KEY_PREFIX + testId, null);
        return group == null ? defaultGroup : group;
    }

    public static void clear(Context context, String testId) {
        PreferenceStore.remove(context, KEY_PREFIX + testId);
    }
}
