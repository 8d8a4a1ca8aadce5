/*
 * Keeps a static copy-on-write list of account listeners and sends each event to every listener in
 * registration order. A login calls onLogin and then onSessionStart on one listener before moving
 * on to the next. A cookie update is delivered as onSessionRefresh.
 */
package account;

import android.content.Context;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Holds the process's {@link AccountListener}s and dispatches account events to them, in the
 * order they were registered.
 */
public final class AccountEventRegistry {

    /**
     * Copy-on-write lets a listener register or unregister during a dispatch: the loop goes on
     * over the snapshot it started with.
     */
    private static final List<AccountListener> sListeners = new CopyOnWriteArrayList<>();

    private AccountEventRegistry() {
    }

    public static void register(AccountListener listener) {
        // Null and already-registered listeners are ignored, so each listener is called at most
        // once per event.
        if (listener != null && !sListeners.contains(listener)) {
            sListeners.add(listener);
        }
    }

    public static void unregister(AccountListener listener) {
        sListeners.remove(listener);
    }

    /** Drops every listener. */
    public static void reset() {
        sListeners.clear();
    }

    public static void dispatchAccountChanged(Context context, String userId) {
        for (AccountListener listener : sListeners) {
            listener.onAccountChanged(context, userId);
        }
    }

    public static void dispatchLogin(Context context, String processName) {
        for (AccountListener listener : sListeners) {
            listener.onLogin(context, processName);
            listener.onSessionStart(context, processName);
        }
    }

    public static void dispatchLogout(Context context, String processName) {
        for (AccountListener listener : sListeners) {
            listener.onLogout(context, processName);
        }
    }

    public static void dispatchUpdateCookies(Context context, String processName) {
        for (AccountListener listener : sListeners) {
            listener.onSessionRefresh(context, processName);
        }
    }
}
