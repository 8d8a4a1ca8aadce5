/*
 * Checks that AccountInitializer preloads a logged-in user's detail in the background, so that
 * fetchPreloadResult can return it. The test starts the network through LoginTestSupport, creates
 * an account and opens a session for it. It stores the session cookie for the server's host and
 * saves the user locally, then runs init and polls for the result. The server is stopped in
 * finally, even when an assertion fails.
 */
package com.solvilix.biz.account.user

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.solvilix.base.http.cookiestore.PersistentCookieStore
import com.solvilix.base.http.cookiestore.SBCookie
import com.solvilix.biz.account.user.sdk.v3bay.UserDetail
import com.solvilix.biz.account.user.single.LoginTestSupport
import com.solvilix.biz.common.UserSession
import com.solvilix.biz.model.User
import com.velrator.goods.common.LoginConfigProvider
import kotlinx.coroutines.runBlocking
import okhttp3.Cookie
import okhttp3.HttpUrl.Companion.toHttpUrl
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.net.URI

/** At start, a logged-in user's detail is loaded ahead for the splash (AuthStep reads fetchPreloadResult). */
@RunWith(RobolectricTestRunner::class)
class AccountInitializerTest {

    @Test
    fun preloadsTheUserDetailWhenLoggedIn() {
        val context: Context = ApplicationProvider.getApplicationContext()
        val server = LoginTestSupport.startNetwork()
        try {
            server.accounts.addUser("13600136000", "dan", "pw")
            val user = server.state.findUserByMobile("13600136000")
            val url = server.baseUrl.toHttpUrl()
            // The session cookie is bound to the server's host and the root path, so the store
            // returns it for API paths on that host.
            val session = Cookie.Builder().name("auth_token").value(server.state.openSession(user.id))
                .domain(url.host).path("/").build()
            PersistentCookieStore.getIntance(context).add(URI(server.baseUrl), SBCookie(session))
            // The saved user is what makes the app see a logged-in user, which is the condition
            // for the preload to start.
            UserSession.saveUser(context, User(user.id, "dan", "dan", ""))

            AccountInitializer(LoginConfigProvider.createLoginConfig()).init(context)

            var detail: UserDetail? = null
            // The preload runs asynchronously, so the loop tries up to 50 times, 100 ms apart,
            // about five seconds in total. It stops at the first non-null result.
            for (i in 0 until 50) {
                detail = runBlocking { AccountInitializer.fetchPreloadResult() }
                if (detail != null) break
                Thread.sleep(100)
            }
            assertNotNull(detail)
            // The id must match the user whose session cookie was stored, showing that the preload
            // request carried that session.
            assertEquals(user.id, detail!!.id)
        } finally {
            server.stop()
        }
    }
}
