package tracking;

import android.content.Context;

/**
 * Analytics events of the login and bind-phone screens, sent through {@link EventTracker}.
 */
public final class AuthTracker {

    private static final AuthTracker INSTANCE = new AuthTracker();

    private AuthTracker() {
    }

    public static AuthTracker getInstance() {
        return INSTANCE;
    }

    /** A page of the login screen was shown. */
    public static void trackPage(String page) {
        send("login_page_show", "page", page);
    }

    /** The user picked a login method on the home step. */
    public static void trackLoginMethod(String method) {
        send("login_method_click", "method", method);
    }

    /** A login form (SMS, password) was shown. */
    public static void trackLoginShow(String type) {
        send("login_form_show", "type", type);
    }

    public static void trackLoginSuccess(String type) {
        send("login_success", "type", type);
    }

    /** The bind-phone form was shown. */
    public static void trackBindEntry(String type) {
        send("bind_phone_show", "type", type);
    }

    public static void trackBindSuccess(String type) {
        send("bind_phone_success", "type", type);
    }

    /** The user skipped binding a phone. */
    public static void trackSkip(String type) {
        send("bind_phone_skip", "type", type);
    }

    /** The rebind screen asked for a verification code. */
    public static void trackVerifyStart(String type) {
        send("rebind_verify_start", "type", type);
    }

    public static void trackRebindSuccess(String type, String phone) {
        EventTracker.getInstance().event("rebind_success").put("type", type).put("phone", phone).send();
    }

    /** A login request failed with an HTTP status. */
    public void logFailure(Context context, String type, String code, String message) {
        EventTracker.getInstance().event("login_failure")
                .put("type", type).put("code", code).put("message", message).send();
    }

    /** A login request failed without an HTTP status (network, parsing). */
    public void logError(Context context, String type) {
        send("login_error", "type", type);
    }

    private static void send(String name, String key, String value) {
        EventTracker.getInstance().event(name).put(key, value).send();
    }
}
