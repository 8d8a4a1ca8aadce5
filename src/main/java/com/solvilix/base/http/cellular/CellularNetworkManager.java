/*
 * A lazily created singleton that, between start and stop, keeps a ConnectivityManager request
 * open for a network with cellular transport and internet capability. The system callback records
 * the granted network in a volatile field read by getActiveCellularNetwork, and fans availability
 * and loss out to registered listeners. init must run before getInstance. start and stop are
 * synchronized, and each does nothing when already in that state.
 */
package com.solvilix.base.http.cellular;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Keeps a cellular network requested while started (even when Wi-Fi is the default), so requests
 * can be bound to it; listeners hear when it becomes available or is lost.
 */
public class CellularNetworkManager {

  public interface Listener {
    void onCellularAvailable(Network network);

    void onCellularLost();
  }

  /**
   * Volatile so the double-checked locking in init publishes a fully built instance.
   */
  private static volatile CellularNetworkManager sInstance;

  private final ConnectivityManager mConnectivityManager;
  /**
   * Copy-on-write lets callbacks iterate while another thread adds or removes listeners;
   * addIfAbsent keeps one listener from being notified twice.
   */
  private final CopyOnWriteArrayList<Listener> mListeners = new CopyOnWriteArrayList<>();
  private volatile Network mActiveCellularNetwork;
  private ConnectivityManager.NetworkCallback mCallback;

  private CellularNetworkManager(Context context) {
    // Uses the application context so the singleton holds no activity. The service may be null, in
    // which case start does nothing.
    mConnectivityManager = (ConnectivityManager) context.getApplicationContext()
            .getSystemService(Context.CONNECTIVITY_SERVICE);
  }

  public static void init(Context context) {
    if (sInstance == null) {
      synchronized (CellularNetworkManager.class) {
        if (sInstance == null) {
          sInstance = new CellularNetworkManager(context);
        }
      }
    }
  }

  public static CellularNetworkManager getInstance() {
    if (sInstance == null) {
      throw new IllegalStateException("call init() first");
    }
    return sInstance;
  }

  public Network getActiveCellularNetwork() {
    return mActiveCellularNetwork;
  }

  public void addListener(Listener listener) {
    mListeners.addIfAbsent(listener);
  }

  public void removeListener(Listener listener) {
    mListeners.remove(listener);
  }

  public synchronized void start() {
    if (mCallback != null || mConnectivityManager == null) {
      return;
    }
    NetworkRequest request = new NetworkRequest.Builder()
            .addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .build();
    mCallback = new ConnectivityManager.NetworkCallback() {
      @Override
      public void onAvailable(Network network) {
        mActiveCellularNetwork = network;
        for (Listener listener : mListeners) {
          // Listeners run on whatever thread ConnectivityManager delivers its callbacks on.
          listener.onCellularAvailable(network);
        }
      }

      @Override
      public void onLost(Network network) {
        // Loss of a network other than the recorded one, e.g. an older one replaced by a later
        // onAvailable, leaves the field and listeners untouched.
        if (network.equals(mActiveCellularNetwork)) {
          mActiveCellularNetwork = null;
          for (Listener listener : mListeners) {
            listener.onCellularLost();
          }
        }
      }
    };
    // requestNetwork, rather than a passive listen, asks the system to bring cellular up even when
    // Wi-Fi is the default.
    mConnectivityManager.requestNetwork(request, mCallback);
  }

  public synchronized void stop() {
    if (mCallback == null) {
      return;
    }
    mConnectivityManager.unregisterNetworkCallback(mCallback);
    // Clearing the callback lets a later start register a fresh request. Listeners are not told of
    // a loss on stop.
    mCallback = null;
    mActiveCellularNetwork = null;
  }
}
