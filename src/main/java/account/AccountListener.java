package account;

import android.content.Context;

import java.util.List;

/**
 * Account events, dispatched by {@link AccountEventRegistry}. Every method has an empty default,
 * so a listener overrides only the events it cares about.
 */
public interface AccountListener {

    /** The stored user changed; the second argument is the new user id. */
    default void onAccountChanged(Context context, String userId) {
    }

    /** A login command reached this process; the second argument is the sending process name. */
    default void onLogin(Context context, String processName) {
    }

    /** A logout command reached this process; the second argument is the sending process name. */
    default void onLogout(Context context, String processName) {
    }

    /** A session started (login); the second argument is the sending process name. */
    default void onSessionStart(Context context, String processName) {
    }

    /** The session cookies were renewed; the second argument is the sending process name. */
    default void onSessionRefresh(Context context, String processName) {
    }

    default void onAccountsChanged(Context context, List list, String name) {
    }

    default void onAccountReady(Context context, String packageName) {
    }
}
