/*
 * Sets up the shared HTTP client at startup. init builds the user agent from OS, app and device
 * data, then installs the config from the constructor's builder, which defaults to
 * createDefaultNetworkConfig. After privacy is accepted, it starts the network monitor. Once a
 * PrivacyAcceptedEvent arrives on the event bus, bound to the process lifecycle, it starts the DNS
 * and connection statistics. The default config sets timeouts, pool and request limits, HTTP/2 and
 * a composite event listener.
 */
package com.solvilix.base.http

import android.content.Context
import android.os.Build
import androidx.annotation.WorkerThread
import androidx.lifecycle.ProcessLifecycleOwner
import com.solvilix.base.http.eventlistener.CompositeEventListener
import com.solvilix.base.http.legacy.DnsStatisticsLegacy
import com.solvilix.lib.runtime.service.network.NetWorkMonitor
import events.EventBus
import events.PrivacyAcceptedEvent
import identity.AppIdentity
import net.ixredor.ListenerFactory
import okhttp3.EventListener
import startup.Initializer
import strategy.StrategyEventListener

class NetworkInitializer(
    private val mNetworkConfigBuilder: SBClient.NetworkConfig.Builder = createDefaultNetworkConfig(),
    private val mCodeName: String? = null,
) : Initializer {

    override fun init(application: Context) {
        // If the package info lookup throws, the version falls back to unknown so user agent setup
        // still runs.
        val versionName = try {
            application.packageManager.getPackageInfo(application.packageName, 0).versionName
        } catch (ignore: Throwable) {
            ignore.printStackTrace()
            "unknown"
        }
        SolvilixUserAgent.init(
            Build.VERSION.RELEASE,  // android version name,
            mCodeName ?: application.packageName,
            versionName,  // APP version name,
            AppIdentity.getChannel(application),  // APP channel
            Build.MANUFACTURER,  // device manufacturer,
            Build.MODEL,  // device name
            VERSION_HEADER
        )
        // The builder is built only at this point, so settings applied to it before init are
        // included.
        SBClient.setNetworkConfig(mNetworkConfigBuilder.build())
    }

    @WorkerThread
    override fun initWhenOAIDReady(application: Context, oaid: String?) {
        super.initWhenOAIDReady(application, oaid)
    }

    override fun initWhenPrivacyAccepted(application: Context) {
        NetWorkMonitor.getInstance().start(application)
        // The statistics start only when a PrivacyAcceptedEvent is delivered to this subscription,
        // which is bound to the process lifecycle owner.
        EventBus.subscribe(ProcessLifecycleOwner.get(), PrivacyAcceptedEvent::class.java) {
            DnsStatistics.initialize(application)
            DnsStatisticsLegacy.initialize(application)
            DnsImplAbUtil.updateLocal(application)
            ConnectionStatistics.initialize(application)
        }
    }

    companion object {

        private const val VERSION_HEADER = "4.8"

        fun createDefaultNetworkConfig(): SBClient.NetworkConfig.Builder {
            return createDefaultNetworkConfig(null)
        }

        /**
         * Timeouts are in milliseconds: 10 * 1000 is ten seconds each, and the ping interval is
         * twenty seconds.
         */
        @SuppressWarnings("MagicNumber")
        fun createDefaultNetworkConfig(getter: CompositeEventListener.EventListenerFactoriesGetter?):
                SBClient.NetworkConfig.Builder {
            return SBClient.NetworkConfig.createBuilder()
                .setConnectTimeoutMs(10 * 1000)
                .setReadTimeoutMs(10 * 1000)
                .setWriteTimeoutMs(10 * 1000)
                .setMaxIdleConnections(4)
                .setMaxRequests(12)
                .setMaxRequestsPerHost(12)
                .setEnableHttp2(true)
                .setPingIntervalMs(20000)
                .setEventListenerFactory(
                    CompositeEventListener.factory(
                        CompositeEventListener.EventListenerFactoriesGetter {
                            // Each call of this getter builds a fresh list: the three fixed
                            // factories come first, then any extra ones from the given getter.
                            val list: MutableList<EventListener.Factory?> = ArrayList()
                            list.add(ListenerFactory().factoryFor("strategy_random"))
                            list.add(EventListener.Factory { StrategyEventListener() })
                            list.add(EventListener.Factory { ConnectionMetricsListener() })
                            // failures of the extra factories getter are ignored
                            val factories = try {
                                getter?.getEventListenerFactories()
                            } catch (e: Exception) {
                                null
                            }
                            // A null getter or an empty result adds nothing, and null entries are
                            // dropped before adding.
                            if (!factories.isNullOrEmpty()) {
                                list.addAll(factories.filterNotNull())
                            }
                            list
                        })
                )
        }

    }
}
