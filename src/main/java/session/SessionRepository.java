package session;

import android.content.Context;

import androidx.annotation.Keep;
import androidx.annotation.WorkerThread;

import com.solvilix.base.http.SBClient;

import java.io.IOException;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.http.GET;

/**
 * The signed-in user's server session: its status and when it expires.
 */
public final class SessionRepository {

    interface Api {
        @GET("api/v3/session")
        Call<SessionInfo> fetchSession();
    }

    /** status 0: valid; 1: logged out elsewhere, about to end. exp: expiry in epoch seconds. */
    @Keep
    public static final class SessionInfo {
        public int status;
        public long exp;
    }

    private final Api api;

    private SessionRepository(Api api) {
        this.api = api;
    }

    public static SessionRepository get(Context context) {
        return new SessionRepository(SBClient.getInstanceV3(context).getClient().create(Api.class));
    }

    /** Blocks until the server answers; call off the main thread. */
    @WorkerThread
    public SessionInfo fetchSession() throws IOException {
        Response<SessionInfo> response = api.fetchSession().execute();
        if (!response.isSuccessful() || response.body() == null) {
            throw new IOException("fetch session failed: HTTP " + response.code());
        }
        return response.body();
    }
}
