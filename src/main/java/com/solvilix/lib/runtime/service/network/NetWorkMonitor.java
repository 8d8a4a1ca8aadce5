/*
 * A process-wide singleton that, once start is called, reads the active network's capabilities and
 * then follows the default network through a ConnectivityManager callback. Each result is stored
 * as an immutable NetworkStatus. The field holding it is volatile, so getNetworkStatus reads the
 * latest status without locking. It returns null until start has run, and afterwards the status is
 * replaced on every capability change or loss.
 */
package com.solvilix.lib.runtime.service.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Keeps the current network's type and signal strength up to date once started.
 */
public final class NetWorkMonitor {

    /**
     * Immutable pair of a type string, which is none, wifi, cellular, ethernet or other, and a
     * signal strength that is 0 when there is no network or the device is below Android Q.
     */
    public static final class NetworkStatus {
        public final String type;
        public final int strength;

        NetworkStatus(String type, int strength) {
            this.type = type;
            this.strength = strength;
        }
    }

    private static final NetWorkMonitor INSTANCE = new NetWorkMonitor();

    private volatile NetworkStatus mNetworkStatus;
    /**
     * Only read and written inside the synchronized start, where it makes a second call a no-op so
     * the callback is registered once.
     */
    private boolean mStarted;

    public static NetWorkMonitor getInstance() {
        return INSTANCE;
    }

    @Nullable
    public NetworkStatus getNetworkStatus() {
        return mNetworkStatus;
    }

    public synchronized void start(Context context) {
        if (mStarted) {
            return;
        }
        mStarted = true;
        ConnectivityManager cm = (ConnectivityManager) context.getApplicationContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // The first status comes from the current active network, so it is set before any callback
        // fires; no active network gives the none status.
        Network active = cm.getActiveNetwork();
        update(active == null ? null : cm.getNetworkCapabilities(active));
        cm.registerDefaultNetworkCallback(new ConnectivityManager.NetworkCallback() {
            @Override
            public void onCapabilitiesChanged(@NonNull Network network, @NonNull NetworkCapabilities capabilities) {
                update(capabilities);
            }

            @Override
            public void onLost(@NonNull Network network) {
                update(null);
            }
        });
    }

    private void update(@Nullable NetworkCapabilities capabilities) {
        if (capabilities == null) {
            mNetworkStatus = new NetworkStatus("none", 0);
            return;
        }
        // Transports are checked in order, so a network with both Wi-Fi and cellular counts as
        // wifi, and one with none of the three counts as other.
        String type = capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ? "wifi"
                : capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ? "cellular"
                : capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) ? "ethernet" : "other";
        // getSignalStrength needs API 29 (Q), so older devices always report 0.
        int strength = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ? capabilities.getSignalStrength() : 0;
        mNetworkStatus = new NetworkStatus(type, strength);
    }
}
