/*
 * Feeds network path facts from ConnectivityManager to the sink given at start. Depending on the
 * strategy chosen for the SDK level, it either registers a default-network callback whose events
 * go through NetworkStateTracker2, or pushes one snapshot of the active network and keeps no
 * listener. Both paths turn NetworkCapabilities and LinkProperties into observations with the same
 * private helpers. Only a successful callback registration leaves state that stop must undo.
 */
package com.solvilix.lib.networkexperience

import android.annotation.SuppressLint
import android.annotation.TargetApi
import android.app.Application
import android.content.Context
import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.Network
import android.net.NetworkCapabilities
import android.os.Build
import com.solvilix.lib.networkexperience.AndroidNetworkListeningStrategy.DEFAULT_NETWORK_CALLBACK
import com.solvilix.lib.networkexperience.AndroidNetworkListeningStrategy.LEGACY_ACTIVE_NETWORK_SNAPSHOT
import com.solvilix.lib.networkexperience.AndroidNetworkSourceStartResult.DEFAULT_CALLBACK
import com.solvilix.lib.networkexperience.AndroidNetworkSourceStartResult.FAILED
import com.solvilix.lib.networkexperience.AndroidNetworkSourceStartResult.LEGACY_CONSERVATIVE
import java.net.Inet4Address
import java.net.Inet6Address

internal class ConnectivityNetworkSource(
    application: Application
) : NetworkSource {
    /**
     * Null when the service lookup yields no ConnectivityManager; start then reports FAILED and
     * stop does nothing.
     */
    private val connectivityManager =
        application.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
    /**
     * Set only after registerDefaultNetworkCallback succeeds and cleared by stop or a failed
     * registration, so it is non-null exactly while a callback is registered.
     */
    private var callback: ConnectivityManager.NetworkCallback? = null

    /**
     * Forwards each platform event to the tracker, converting capabilities and link properties
     * through the owning source's helpers so both start paths share one mapping.
     */
    private class ConnectivityCallback(
        private val tracker: NetworkStateTracker2,
        private val source: ConnectivityNetworkSource
    ) : ConnectivityManager.NetworkCallback() {

        override fun onAvailable(network: Network) {
            tracker.switchNetwork(network)
        }

        override fun onCapabilitiesChanged(
            network: Network,
            networkCapabilities: NetworkCapabilities
        ) {
            tracker.updateCapabilities(
                network,
                source.toCapabilitiesState(networkCapabilities)
            )
        }

        override fun onLinkPropertiesChanged(
            network: Network,
            linkProperties: LinkProperties
        ) {
            tracker.updateLinkProperties(network, source.toLinkState(linkProperties))
        }

        override fun onLost(network: Network) {
            tracker.onNetworkLost(network)
        }
    }

    @SuppressLint("MissingPermission")
    override fun start(sink: (NetworkPathFacts) -> Unit): AndroidNetworkSourceStartResult {
        val manager = connectivityManager ?: return FAILED
        // The legacy branch returns LEGACY_CONSERVATIVE even when no snapshot could be read, in
        // which case the sink is never called.
        return when (AndroidNetworkListeningStrategy.versionStrategy(Build.VERSION.SDK_INT)) {
            DEFAULT_NETWORK_CALLBACK -> registerDefaultCallback(manager, sink)
            LEGACY_ACTIVE_NETWORK_SNAPSHOT -> {
                readActiveNetworkInfo(manager)?.let { sink(it) }
                LEGACY_CONSERVATIVE
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.N)
    @SuppressLint("MissingPermission")
    private fun registerDefaultCallback(
        manager: ConnectivityManager,
        sink: (NetworkPathFacts) -> Unit
    ): AndroidNetworkSourceStartResult {
        val tracker = NetworkStateTracker2(sink)
        val registeredCallback = ConnectivityCallback(tracker, this)
        return try {
            manager.registerDefaultNetworkCallback(registeredCallback)
            callback = registeredCallback
            // With no active network there is nothing for onAvailable to report, so the tracker is
            // told to publish without one; a failure here still keeps the registration and returns
            // DEFAULT_CALLBACK.
            try {
                if (manager.activeNetwork == null) tracker.publishWithoutNetwork()
            } catch (ignored: RuntimeException) {
            }
            DEFAULT_CALLBACK
        } catch (ignored: RuntimeException) {
            // Registration threw, so nothing is stored for stop to unregister.
            callback = null
            FAILED
        }
    }

    @SuppressLint("MissingPermission")
    override fun stop() {
        val registeredCallback = callback ?: return
        // Cleared before unregistering so a second stop, or one after a thrown unregister, returns
        // early instead of retrying.
        callback = null
        try {
            connectivityManager?.unregisterNetworkCallback(registeredCallback)
        } catch (ignored: RuntimeException) {
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    @SuppressLint("MissingPermission")
    private fun readActiveNetwork(manager: ConnectivityManager): NetworkPathFacts? {
        // Any missing piece of the active network yields null rather than a partial
        // classification.
        val network = manager.activeNetwork ?: return null
        val capabilities = manager.getNetworkCapabilities(network) ?: return null
        val properties = manager.getLinkProperties(network) ?: return null
        return NetworkClassifier.classify(
            toCapabilitiesState(capabilities),
            toLinkState(properties)
        )
    }

    @SuppressLint("MissingPermission")
    private fun readActiveNetworkInfo(manager: ConnectivityManager): NetworkPathFacts? {
        // Connected: classify the live network, which may still give null. Not connected: the
        // shared default state, so the sink still receives a value.
        return if (manager.activeNetworkInfo?.isConnected == true) {
            readActiveNetwork(manager)
        } else {
            NetworkStates.defaultState
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    @SuppressLint("MissingPermission")
    private fun toCapabilitiesState(
        capabilities: NetworkCapabilities
    ): AndroidNetworkCapabilitiesObservation {
        // Radio type and constrained state are always null from this source; isExpensive is the
        // negation of isUnmetered.
        return AndroidNetworkCapabilitiesObservation(
            transport = when {
                // VPN is tested first, so a VPN carried over Wi-Fi is reported as VPN, and Wi-Fi
                // wins over cellular when both are present.
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN) ->
                    AndroidNetworkTransport.VPN
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ->
                    AndroidNetworkTransport.WIFI
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ->
                    AndroidNetworkTransport.CELLULAR
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) ->
                    AndroidNetworkTransport.ETHERNET
                else -> AndroidNetworkTransport.OTHER
            },
            cellularRadioType = null,
            isValidated = capabilities.hasCapability(
                NetworkCapabilities.NET_CAPABILITY_VALIDATED
            ),
            isExpensive = !isUnmetered(capabilities),
            isConstrained = null
        )
    }

    private fun toLinkState(properties: LinkProperties): LinkPropertiesObservation {
        var ipv4 = false
        var ipv6 = false
        // One IPv4 or IPv6 address is enough to set its flag; an empty address list leaves both
        // false.
        properties.linkAddresses.forEach { address ->
            when (address.address) {
                is Inet4Address -> ipv4 = true
                is Inet6Address -> ipv6 = true
            }
        }
        return LinkPropertiesObservation(
            ipv4 = ipv4,
            ipv6 = ipv6,
            httpProxy = properties.httpProxy != null
        )
    }

    private fun isUnmetered(capabilities: NetworkCapabilities): Boolean {
        val notMetered = capabilities.hasCapability(
            NetworkCapabilities.NET_CAPABILITY_NOT_METERED
        )
        // The temporary capability is read only on API 30 and above, so a network with only that
        // capability counts as unmetered there but as expensive on older releases.
        val temporarilyUnmetered = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R &&
            capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_TEMPORARILY_NOT_METERED)
        return notMetered || temporarilyUnmetered
    }
}
