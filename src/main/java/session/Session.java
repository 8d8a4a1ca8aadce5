/*
 * Contract for a per-activity session: it follows create and save-state lifecycle calls, receives
 * StringTriple data, accepts callbacks, reports whether it is active and can be released.
 */
package session;

import android.os.Bundle;

public interface Session {
    void onCreate(Bundle savedInstanceState);

    void bindData(StringTriple triple);

    void onSaveState(Bundle outState);

    void addListener(SessionCallback callback);

    /**
     * Declares no methods, so it acts only as a marker type for listeners.
     */
    interface SessionCallback {
    }

    boolean isActive();

    void release();
}
