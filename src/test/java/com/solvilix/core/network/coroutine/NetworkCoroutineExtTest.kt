/*
 * Tests the coroutine helpers for Rx observables and HTTP errors against a local API server. A
 * Retrofit UserApi built with the RxJava adapter and Gson returns an Observable for the current
 * user, and awaitResult suspends until it yields. toBayHttpException turns an HttpException into a
 * BayHttpException and calls the handler set in HttpErrorHandlerHolder for 401 and 427. The Calls
 * recorder logs those codes in order.
 */
package com.solvilix.core.network.coroutine

import com.solvilix.base.http.Model
import com.solvilix.base.http.converts.gson.GsonConverterFactory
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import okhttp3.OkHttpClient
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import retrofit2.HttpException
import retrofit2.Retrofit
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory
import retrofit2.http.GET
import retrofit2.http.Header
import rx.Observable
import server.ApiServer
import server.ServerState

@RunWith(RobolectricTestRunner::class)
class NetworkCoroutineExtTest {

    interface UserApi {
        @GET("api/v3/users/me")
        fun me(@Header("Cookie") cookie: String): Observable<UserDetail>
    }

    class UserDetail(val nickname: String?)

    /**
     * Records the status code each handler receives, in call order.
     */
    private class Calls : HttpErrorHandlerHolder.HttpErrorHandler {
        val seen = mutableListOf<Int>()
        override fun onUnauthorized(exception: HttpException) { seen += exception.code() }
        override fun onStatus427(exception: HttpException) { seen += exception.code() }
    }

    private lateinit var server: ApiServer
    private lateinit var api: UserApi
    private val calls = Calls()

    @Before
    fun setUp() {
        server = ApiServer.start()
        api = Retrofit.Builder().baseUrl(server.baseUrl).client(OkHttpClient())
            .addConverterFactory(GsonConverterFactory.create(Model.gson()))
            .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
            .build().create(UserApi::class.java)
        // The recorder is set as the global handler before each test, so every conversion in the
        // test reaches it.
        HttpErrorHandlerHolder.setHandler(calls)
    }

    @After
    fun tearDown() = server.stop()

    /**
     * Runs the call to its end and returns the error it threw, or null on success.
     */
    private fun fetch(cookie: String): Throwable? = runBlocking {
        try {
            api.me(cookie).awaitResult(); null
        } catch (e: Throwable) {
            e
        }
    }

    @Test
    fun awaitResultResumesWithTheUser() {
        val user = server.state.addUser("13800138000", "Ann")
        val session = server.state.openSession(user.id)
        // The session is sent as a cookie under the server's session cookie name.
        val detail = runBlocking { api.me("${ServerState.SESSION_COOKIE}=$session").awaitResult() }
        assertEquals("Ann", detail.nickname)
    }

    @Test
    fun awaitResultOfAnObservableThatEndsEmptyThrows() {
        assertThrows(NoSuchElementException::class.java) {
            // An observable that completes with no item makes awaitResult throw
            // NoSuchElementException. If it never resumed, the 2 s timeout would end the call with
            // a different exception and fail the test instead of hanging.
            runBlocking { withTimeout(2_000) { Observable.empty<UserDetail>().awaitResult() } }
        }
    }

    @Test
    fun status401And427ReachTheirHandlers() {
        val user = server.state.addUser("13800138000", "Ann")
        val replaced = server.state.openSession(user.id)
        // A second session for the same user displaces the first, so a request with the first
        // session gets 427.
        server.state.openSession(user.id)

        // An empty cookie carries no session, so this request gets 401.
        val unauthorized = fetch("")!!.toBayHttpException(true, true)!!
        val kicked = fetch("${ServerState.SESSION_COOKIE}=$replaced")!!.toBayHttpException(true, true)!!

        // The handlers fire in the order of the two conversions: 401 first, then 427.
        assertEquals(listOf(401, 427), calls.seen)
        assertEquals("Signed in on another device.", kicked.errorMessage)
        assertEquals(401, unauthorized.code())
        // not an HTTP error: no BayHttpException, no handler call
        assertNull(IllegalStateException().toBayHttpException(true, true))
    }
}
