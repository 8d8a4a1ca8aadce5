/*
 * Supplies a session that does nothing. The provider's factory returns a new DefaultSession on
 * every call, whatever activity and layout id it gets, and that session ignores all lifecycle,
 * data and listener calls.
 */
package session;

import android.app.Activity;
import android.os.Bundle;

import androidx.annotation.NonNull;

public class DefaultSessionProvider implements SessionProvider {

  @Override
  @NonNull
  public SessionFactory createFactory() {
    return new DefaultSessionFactory();
  }

  public static class DefaultSessionFactory implements SessionFactory {

    @Override
    @NonNull
    public Session createSession(Activity activity, String layoutId) {
      // The activity and layoutId arguments are not read; each call simply returns a new instance.
      return new DefaultSession();
    }
  }

  public static class DefaultSession implements Session {

    @Override
    public void onCreate(Bundle savedInstanceState) {
    }

    @Override
    public void bindData(StringTriple triple) {
    }

    @Override
    public void onSaveState(Bundle outState) {
    }

    @Override
    public void addListener(SessionCallback callback) {
    }

    @Override
    public boolean isActive() {
      // Constant false, since this session never binds data or holds listeners.
      return false;
    }

    @Override
    public void release() {
    }
  }
}
