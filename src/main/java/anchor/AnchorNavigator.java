package anchor;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

/**
 * Named points in the activity stack: a page marks its activity with an anchor (navigate), and a
 * later page rolls back to it (rollback), which finishes every activity opened after the anchored
 * one. Registered on the Application to follow the stack.
 */
public final class AnchorNavigator implements Application.ActivityLifecycleCallbacks {

    private static final AnchorNavigator INSTANCE = new AnchorNavigator();

    private final List<Activity> activities = new ArrayList<>();
    private final List<String> anchors = new ArrayList<>();

    private AnchorNavigator() {
    }

    public static AnchorNavigator getInstance() {
        return INSTANCE;
    }

    /**
     * Marks the activity with the anchor; a later mark of the same name replaces it.
     */
    public void navigate(Activity activity, String anchor) {
        int index = activities.indexOf(activity);
        if (index < 0) {
            activities.add(activity);
            anchors.add(null);
            index = activities.size() - 1;
        }
        int old = anchors.indexOf(anchor);
        if (old >= 0) {
            anchors.set(old, null);
        }
        anchors.set(index, anchor);
    }

    /**
     * @return true when an activity carries the anchor: every activity above it is finished.
     * False (nothing done) for an empty or unknown anchor.
     */
    public boolean rollback(@Nullable String anchor) {
        if (TextUtils.isEmpty(anchor)) {
            return false;
        }
        int index = anchors.indexOf(anchor);
        if (index < 0) {
            return false;
        }
        for (int i = activities.size() - 1; i > index; i--) {
            activities.get(i).finish();
        }
        return true;
    }

    @Override
    public void onActivityCreated(@NonNull Activity activity, @Nullable Bundle savedInstanceState) {
        if (!activities.contains(activity)) {
            activities.add(activity);
            anchors.add(null);
        }
    }

    @Override
    public void onActivityStarted(@NonNull Activity activity) {
    }

    @Override
    public void onActivityResumed(@NonNull Activity activity) {
    }

    @Override
    public void onActivityPaused(@NonNull Activity activity) {
    }

    @Override
    public void onActivityStopped(@NonNull Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(@NonNull Activity activity) {
        int index = activities.indexOf(activity);
        if (index >= 0) {
            activities.remove(index);
            anchors.remove(index);
        }
    }
}
