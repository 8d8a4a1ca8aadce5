/*
 * Session creation happens in two steps: a provider yields a SessionFactory, which builds a
 * Session for an activity and a layout id. Both methods are annotated never to return null.
 */
package session;

import android.app.Activity;

import androidx.annotation.NonNull;

public interface SessionProvider {
    @NonNull
    SessionFactory createFactory();

    interface SessionFactory {
        @NonNull
        Session createSession(Activity activity, String layoutId);
    }
}
