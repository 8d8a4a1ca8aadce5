/*
 * Sets up crash and performance reporting when the app starts. init does nothing. Only after
 * privacy is accepted does it configure and start SentryReporter from the constructor values, open
 * a launch transaction, and register an account listener. The listener updates the reporter's user
 * on login, and on logout it flushes and closes the reporter. It acts only on events whose process
 * name matches the current process.
 */
package app.monitor

import account.AccountEventRegistry
import account.AccountListener
import android.content.Context
import android.text.TextUtils
import com.solvilix.biz.common.UserSession
import com.solvilix.kit.BayUtilMisc
import startup.Initializer

class AppInitializer(
    private val flavor: String,
    private val dsn: String,
    private val tracesSampleRate: Double,
    private val profilesSampleRate: Double
) : Initializer {

    override fun init(context: Context) {
    }

    override fun initWhenOAIDReady(context: Context?, oaid: String?) {
        super.initWhenOAIDReady(context, oaid)
    }

    /**
     * The reporter must be started before the launch transaction is opened. Debug logging is
     * enabled only when the flavor is exactly "qa".
     */
    override fun initWhenPrivacyAccepted(context: Context) {
        SentryReporter.ReporterBuilder(context)
            .setEnvironment(flavor)
            .setDebug("qa" == flavor)
            .setDsn(dsn)
            .setUserId(UserSession.getUserId(context))
            .setTracesSampleRate(tracesSampleRate)
            .setProfilesSampleRate(profilesSampleRate)
            .start()
        SentryReporter.startLaunchTransaction()

        AccountEventRegistry.register(UserListener())
    }

    class UserListener : AccountListener {
        override fun onAccountsChanged(context: Context?, list: MutableList<Any?>?, name: String?) {
            super.onAccountsChanged(context, list, name)
        }
        override fun onLogin(context: Context?, processName: String?) {
            // Events sent from another process are ignored.
            if (!TextUtils.equals(processName, BayUtilMisc.getProcessName(context))) return
            // Reads the user id from the session again, so reports sent after this login carry it.
            SentryReporter.setUser(UserSession.getUserId(context))
        }

        /**
         * Flushes before closing so pending events are sent first. Events from another process
         * return early, as in onLogin.
         */
        override fun onLogout(context: Context?, processName: String?) {
            if (!TextUtils.equals(processName, BayUtilMisc.getProcessName(context))) return
            SentryReporter.flushDefault()
            SentryReporter.close()
        }
    }
}
