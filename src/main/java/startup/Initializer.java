package startup;

import android.content.Context;

import androidx.annotation.WorkerThread;

/**
 * One step of the app's boot: the skeleton runs {@link #init} at start, {@link #initWhenPrivacyAccepted}
 * once the user has agreed to the privacy policy, and {@link #initWhenOAIDReady} when the OAID is known.
 */
public interface Initializer {

    default void init(Context context) {
    }

    default void initWhenPrivacyAccepted(Context context) {
    }

    @WorkerThread
    default void initWhenOAIDReady(Context context, String oaid) {
    }
}
