/*
 * Tests SBRespController, which turns a v3 SBRespHandler into the subscriber for a Retrofit
 * Observable, against a local ApiServer. Retrofit is built directly with the project's Gson and
 * the RxJava adapter, so the controller's mapping is tested on its own, apart from SBClient.
 * Recorder keeps what reaches each callback and returns false from on401. The tests cover parsing
 * a success body, passing an unhandled 401 on to a HostEnv handler, and delivering other HTTP
 * errors to onFailure with the server's message.
 */
package com.solvilix.base.http.resp.v3.sb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.content.Context;

import androidx.test.core.app.ApplicationProvider;

import com.solvilix.base.http.Model;
import com.solvilix.base.http.converts.gson.GsonConverterFactory;
import com.solvilix.base.http.resp.v3.HostEnv;
import com.solvilix.base.http.resp.v3.RespException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import okhttp3.OkHttpClient;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;
import retrofit2.http.GET;
import retrofit2.http.Header;
import rx.Observable;
import server.ApiServer;
import server.ServerState;

@RunWith(RobolectricTestRunner.class)
public class SBRespControllerTest {

    interface UserApi {
        @GET("api/v3/users/me")
        Observable<UserDetail> me(@Header("Cookie") String cookie);

        @GET("api/v3/nothing-here")
        Observable<UserDetail> missing();
    }

    /**
     * The fields are camelCase and the response JSON is snake_case, so parsing depends on the
     * naming rule in Model.gson.
     */
    static class UserDetail {
        String nickname;
        String avatarUrl;
    }

    static class Recorder<T> extends SBRespHandler<T> {
        T success;
        Throwable failure;
        RespException on401;

        @Override public void onSuccess(T t) { success = t; }
        @Override public void onFailure(Throwable e) { failure = e; }
        @Override public boolean on401(RespException e) { on401 = e; return false; }
    }

    private ApiServer server;
    private UserApi api;
    private final Context context = ApplicationProvider.getApplicationContext();

    @Before
    public void setUp() throws Exception {
        server = ApiServer.start();
        api = new Retrofit.Builder().baseUrl(server.getBaseUrl()).client(new OkHttpClient())
                .addConverterFactory(GsonConverterFactory.create(Model.gson()))
                .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                .build().create(UserApi.class);
        HostEnv.getSBRespHandlers().clear();
    }

    @After
    public void tearDown() {
        server.stop();
        HostEnv.getSBRespHandlers().clear();
    }

    @Test
    public void successIsParsedFromSnakeCase() {
        ServerState.User user = server.getState().addUser("13800138000", "Ann");
        user.avatarUrl = "https://img/a.png";
        // openSession returns a value that the server accepts as a logged-in session when it is
        // sent in the session cookie.
        String session = server.getState().openSession(user.id);
        Recorder<UserDetail> handler = new Recorder<>();

        api.me(ServerState.SESSION_COOKIE + "=" + session).subscribe(SBRespController.create(context, handler));

        assertEquals("Ann", handler.success.nickname);
        assertEquals("https://img/a.png", handler.success.avatarUrl);
    }

    @Test
    public void unhandled401GoesOnToTheHostEnvHandler() {
        Recorder<Object> global = new Recorder<Object>() {
            // This HostEnv handler returns true, so the 401 is consumed and never reaches
            // onFailure.
            @Override public boolean on401(RespException e) { on401 = e; return true; }
        };
        HostEnv.addSBRespHandler(context, global);
        Recorder<UserDetail> handler = new Recorder<>();

        // An empty Cookie header carries no session, so the server answers 401.
        api.me("").subscribe(SBRespController.create(context, handler));

        assertEquals(401, handler.on401.getHttpCode());
        // assertSame shows that the same exception object reaches both the local and the global
        // handler.
        assertSame(handler.on401, global.on401);
        assertNull(handler.failure);
    }

    @Test
    public void otherHttpErrorReachesOnFailureWithTheServerMessage() {
        Recorder<UserDetail> handler = new Recorder<>();

        api.missing().subscribe(SBRespController.create(context, handler));

        RespException e = (RespException) handler.failure;
        assertEquals(404, e.getHttpCode());
        // getErrorBody holds the parsed JSON error body, whose message field carries the server's
        // text.
        assertEquals("Not found: /api/v3/nothing-here", e.getErrorBody().message);
    }
}
