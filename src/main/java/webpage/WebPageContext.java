package webpage;

import android.app.Activity;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

import app.activity.lifecycle.ActivityHost;

/**
 * The host a web page's handlers see: its activity, the activity's current intent, and the
 * lifecycle callbacks they register, which the page's container calls.
 */
public class WebPageContext implements ActivityHost {

    private final Activity activity;
    private final List<ActivityLifecycleCallbacks> callbacks = new ArrayList<>();

    public WebPageContext(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void addCallbacks(@NonNull ActivityLifecycleCallbacks callback) {
        if (!callbacks.contains(callback)) {
            callbacks.add(callback);
        }
    }

    @Override
    public void removeCallbacks(@NonNull ActivityLifecycleCallbacks callback) {
        callbacks.remove(callback);
    }

    /**
     * A copy, so a callback may remove itself while being called.
     */
    public List<ActivityLifecycleCallbacks> getCallbacks() {
        return new ArrayList<>(callbacks);
    }

    @NonNull
    @Override
    public Activity getActivity() {
        return activity;
    }

    @Nullable
    @Override
    public Intent getIntent() {
        return activity.getIntent();
    }
}
