/*
 * Wires device analytics into startup through the Initializer callbacks. init builds the
 * EventTracker from device and app details, applies any stored user id and registers an account
 * listener that keeps the tracker's user id in step with login and logout. initWhenPrivacyAccepted
 * sets up the AnalyticsConfig-based tracker, but only in the main process. initWhenOAIDReady
 * notifies AnalyticsConfig and then tries a CPU ABI event, guarded by a stored preference flag so
 * it is sent once until that flag is cleared.
 */
package device

import android.app.Application
import android.content.Context
import android.os.Build
import android.text.TextUtils
import com.solvilix.biz.common.UserSession
import com.solvilix.kit.BayUtilMisc
import tracker.AnalyticsConfig
import tracking.Event
import tracking.EventTracker
import account.AccountEventRegistry
import account.AccountListener
import oaid.OaidInitializer
import identity.AppIdentity
import startup.Initializer
import prefs.PreferenceStore

/**
 * flavor tags the event builder and turns on debug mode when it equals "qa"; saUrl and saNs go
 * only to the AnalyticsConfig builder.
 */
class DeviceInitializer(
    private val flavor: String,
    private val saUrl: String,
    private val saNs: String
) : Initializer {

    /**
     * Registered from init; both callbacks act only when the process name in the event matches the
     * current process, so events tagged with another process's name are dropped.
     */
    private class AccountListenerImpl : AccountListener {
        override fun onLogin(context: Context?, processName: String?) {
            if (!TextUtils.equals(
                    processName,
                    BayUtilMisc.getProcessName(context)
                )
            ) {
                // ignore events from other processes
                return
            }
            // The id comes from the session, not from the event, so the tracker gets whatever the
            // session holds at this point.
            val userId = UserSession.getUserId(context)
            EventTracker.setUserId(userId)
        }

        override fun onLogout(context: Context?, processName: String?) {
            if (!TextUtils.equals(
                    processName,
                    BayUtilMisc.getProcessName(context)
                )
            ) {
                // ignore events from other processes
                return
            }
            EventTracker.clearUserId()
            EventTracker.flush()
        }

    }

    /**
     * Falls back to "unknown" when the package lookup throws or versionName is null, so the
     * builder always gets a non-null string.
     */
    private fun getVersionName(context: Context): String {
        return try {
            val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
            packageInfo.versionName ?: "unknown"
        } catch (e: Exception) {
            "unknown"
        }
    }

    /**
     * The oaid provider is passed as a lambda rather than a value, so the id is fetched when the
     * provider is called, not while init runs.
     */
    private fun initMonitor(context: Application) {
        EventTracker.init(
            Event.EventBuilder(context)
                .osVersion(Build.VERSION.SDK_INT.toString())
                .appVersion(getVersionName(context))
                .appId(AppIdentity.getId(context))
                .brand(Build.BRAND)
                .model(Build.MODEL)
                .packageName(context.packageName)
                .flavor(flavor)
                .oaidProvider {
                    fetchRuntimeInfo()
                }.build()
        )
    }

    /**
     * Debug mode is on only when flavor is exactly "qa"; the app id from AppIdentity is passed
     * next to the URL and namespace.
     */
    private fun initTracker(context: Application) {
        EventTracker.init(
            AnalyticsConfig.AnalyticsConfigBuilder(
                context, saUrl,
                AppIdentity.getId(context),
                saNs
            )
                .debug(
                    TextUtils.equals(
                        flavor,
                        "qa"
                    )
                ).build()
        )
    }

    /**
     * Runs only in the main process, where the process name equals the package name.
     */
    private fun reportAbiOnce(context: Context) {
        if (context.packageName != BayUtilMisc.getProcessName(context)) {
            return
        }
        // Every Throwable in this block is caught and ignored, so the ABI report can never make
        // the OAID callback throw.
        try {
            val reported = PreferenceStore.getBoolean(
                context,
                "key_device_abi_reported",
                false
            )
            if (!reported) {
                val abiProperties = AbiPropertiesFactory.readAbiProperties(
                    Build.SUPPORTED_64_BIT_ABIS,
                    Build.SUPPORTED_ABIS
                )
                EventTracker
                    .getInstance()
                    .event("arch-cpu_abi")
                    .put("is_64bit_capable", abiProperties.is64BitCapable)
                    .put("primary_abi", abiProperties.primaryAbi)
                    .put("supported_abis", abiProperties.supportedAbis)
                    .send()
                // The flag is written only after send returns, so if anything above throws it
                // stays false and a later call tries again.
                PreferenceStore.putBoolean(
                    context,
                    "key_device_abi_reported",
                    true
                )
            }
        } catch (ignore: Throwable) {
        }

    }

    override fun initWhenPrivacyAccepted(context: Context) {
        // SA only works on the main process
        if (context.packageName == BayUtilMisc.getProcessName(context)) {
            initTracker(context.applicationContext as Application)
        }
    }

    /**
     * Sets up the tracker before touching the user id; TextUtils.isEmpty treats both null and ""
     * as no user, so neither is applied.
     */
    override fun init(context: Context) {
        initMonitor(context.applicationContext as Application)
        val userId = UserSession.getUserId(context)
        if (!TextUtils.isEmpty(userId)) {
            EventTracker.setUserId(userId)
        }
        AccountEventRegistry.register(AccountListenerImpl())
    }

    /**
     * Notifies AnalyticsConfig first, then tries the one-time ABI report.
     */
    override fun initWhenOAIDReady(context: Context, oaid: String?) {
        AnalyticsConfig.onOaidReady(context)
        reportAbiOnce(context)
    }

    companion object {
        /**
         * Backs the builder's oaid provider; its nullable result is passed through unchanged.
         */
        private fun fetchRuntimeInfo(): String? {
            return OaidInitializer.getOaid()
        }
    }

}
