/*
 * Wraps a WiFi DataSource and, when the playback buffer runs low, swaps in an OkHttp source that
 * uses a cellular network, then swaps back once the buffer stays high. A handler loop polls the
 * attached Player once a second and mostly raises a pendingSwitch flag. The swap itself happens on
 * the loading thread inside open() or read(), which close the old source. A swap in read() throws
 * SwitchDataSourceException so the caller reopens on the new source. The cellular Network comes
 * from CellularNetworkManager callbacks, and setPlayer must be called before the loop can do more
 * than stop on its first run.
 */
package com.solvilix.tools.media.network;

import android.content.Context;
import android.net.Network;
import android.net.Uri;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.media3.common.Player;
import androidx.media3.common.util.UnstableApi;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DataSpec;
import androidx.media3.datasource.HttpDataSource;
import androidx.media3.datasource.TransferListener;
import androidx.media3.datasource.cache.Cache;
import androidx.media3.datasource.cache.CacheDataSource;
import androidx.media3.datasource.okhttp.OkHttpDataSource;

import com.solvilix.base.http.cellular.CellularNetworkManager;
import com.solvilix.base.http.cellular.CellularOkHttpClientProvider;
import com.solvilix.base.http.cellular.NetworkOptimizationHelper;
import com.solvilix.base.http.cellular.NetworkTipManager;

import mc.MediaUtils;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

import okhttp3.OkHttpClient;

/**
 * Registers itself as a CellularNetworkManager listener in the constructor and again on every
 * open(), and unregisters in close().
 */
@UnstableApi
public class DualChannelDataSource implements DataSource, CellularNetworkManager.Listener {

    private static final String TAG = "DualChannelDataSource";

    private final Handler handler;
    private final DataSource wifiSource;
    /**
     * Set only by handleSwitch; addTransferListener also attaches new listeners to it when it is
     * non-null.
     */
    private volatile DataSource cellularSource; // Cellular source, or null while on WiFi
    private final OkHttpClient httpClient;
    @Nullable
    private final Cache cache;
    private final CellularNetworkManager cellularManager;
    /**
     * Polled by checkBuffer; while it is null the buffer loop stops on its first run.
     */
    private Player player;

    // The network object returned over callback
    private final AtomicReference<Network> cellularNetwork = new AtomicReference<>(null);
    // Transfer listeners to attach to every upstream source, including ones created later
    private final List<TransferListener> transferListeners = new CopyOnWriteArrayList<>();
    // currentSource current network source
    private volatile DataSource currentSource; 
    // Flag indicating whether currently on a WiFi network
    private volatile boolean onWifi = true; // Assume starting with WiFi
    /**
     * Records whether switchToCellular started cellularManager, so switchToWifi stops it only in
     * that case; the first open() resets it to false.
     */
    private boolean cellularStarted = false;

    // Flag indicating a pending switch.
    // 0: No switch pending
    // 1: Switch to Cellular pending
    // 2: Switch to WiFi pending
    private volatile int pendingSwitch = 0;

    /**
     * Counts consecutive once-a-second checks on cellular with more than 15 s of buffer; five in a
     * row trigger switchToWifi, and any lower reading resets the count.
     */
    private int recoveryCount = 0;
    // Whether the first open() has already initialized the state
    private boolean opened = false;

    /**
     * Time of the last open() that had no pending switch; for 3 s afterwards checkBuffer skips its
     * low-buffer test while on WiFi. The initial -1 fails the > 0 test, so there is no grace
     * period before the first such open().
     */
    private long wifiOnlyStart = -1L;
    private static final long WIFI_ONLY_DURATION_MS = 3000;
    /**
     * Set whenever a switch flag is raised; checkBuffer clears a flag that is still pending more
     * than 10 s later.
     */
    private long switchRequestTime = -1L;
    private static final long SWITCH_TIMEOUT_MS = 10_000L;

    public DualChannelDataSource(
            Context context,
            Handler handler,
            DataSource wifiSource,
            OkHttpClient httpClient,
            @Nullable Cache cache
    ) {
        this.handler = handler;
        this.wifiSource = wifiSource;
        this.httpClient = httpClient;
        this.cache = cache;

        // 1. Initialize cellular network management
        CellularNetworkManager.init(context);
        NetworkTipManager.init(context);
        this.cellularManager = CellularNetworkManager.getInstance();
        cellularManager.addListener(this);

        // 2. Set initial data source to WiFi
        this.currentSource = wifiSource;

        Log.d(TAG, "DualChannelDataSource instance created. Initial source: WiFi");
    }

    /**
     * A single Runnable instance, so removeCallbacks cancels exactly the copies this class posted.
     */
    private final Runnable bufferCheckTask = this::checkBuffer;

    private void checkBuffer() {

        // Clears a flag that no open() or read() has acted on, so new triggers are not blocked
        // forever. Example: flag set at 1000 ms, check at 11500 ms gives 10500 > 10000, so the
        // flag is reset.
        if (pendingSwitch != 0 && SystemClock.elapsedRealtime() - switchRequestTime > SWITCH_TIMEOUT_MS) {
            Log.w(TAG, "Pending switch timed out. Resetting state.");
            pendingSwitch = 0;
            switchRequestTime = -1L;
        }

        // Ends the loop without reposting; the next open() posts it again.
        if (player == null || player.getPlaybackState() == Player.STATE_IDLE || player.getPlaybackState() == Player.STATE_ENDED) {
            handler.removeCallbacks(bufferCheckTask);
            Log.d(TAG, "Player is idle or ended. Stopping buffer check loop.");
            return;
        }

        // During the 3 s after an open() on WiFi, the check only reposts itself, so a freshly
        // started stream is not judged by its still-empty buffer.
        if (onWifi && wifiOnlyStart > 0 && SystemClock.elapsedRealtime() - wifiOnlyStart < WIFI_ONLY_DURATION_MS) {
            Log.d(TAG, "In initial WiFi-only period (" + (SystemClock.elapsedRealtime() - wifiOnlyStart) + "ms). Skipping buffer check.");
            handler.postDelayed(bufferCheckTask, 1000);
            return;
        }


        // Buffered time ahead of the playhead. Integer division truncates, so 11999 ms counts as
        // 11 s and falls under the 12 s threshold.
        long bufferMs = player.getBufferedPosition() - player.getCurrentPosition();
        long bufferSeconds = bufferMs / 1000;

        // Periodic log for system status
        Log.v(TAG, "[Network Status] Using: " + (onWifi ? "WiFi" : "Cellular") + " | Buffer health: " + bufferSeconds + "s | Pending Switch: " + pendingSwitch);

        // --- Execution Logic ---
        if (onWifi) {
            // Scenario 1: WiFi available, but buffer is low; may need to activate cellular assistance
            if (bufferSeconds < 12) {
                // Below 12 s on WiFi a cellular switch is requested once. The gap between 12 s and
                // the 15 s recovery threshold keeps the source from flipping back and forth.
                if (pendingSwitch == 0) {
                    Log.i(TAG, "Buffer low (" + bufferSeconds + "s), trying to activate cellular assist.");
                    switchToCellular(); // This call sets pendingSwitch = 1
                } else {
                    Log.d(TAG, "Switch to cellular already pending, ignoring new trigger.");
                }
            }
        } else {
            // On cellular, a return to WiFi needs five consecutive readings above 15 s, which
            // takes about five seconds given the one-second repost.
            if (pendingSwitch == 0) {
                if (bufferSeconds > 15) {
                    recoveryCount++;
                    Log.d(TAG, "WiFi appears to be recovering. Confirmation countdown: " + recoveryCount + "/5");

                    if (recoveryCount >= 5) {
                        Log.i(TAG, "Buffer high (" + bufferSeconds + "s) for " + recoveryCount + "s. Deactivating cellular assist.");
                        switchToWifi(); // This call sets pendingSwitch = 2
                    }
                } else {
                    if (recoveryCount > 0) {
                        Log.d(TAG, "WiFi recovery confirmation failed. Resetting counter.");
                    }
                    recoveryCount = 0; // Reset counter when buffer is no longer high
                }
            } else{
                Log.d(TAG, "Switch to WiFi is already pending, recovery check skipped.");
            }
        }

        // Reposts itself every second; the early-return paths above either stop the loop or repost
        // on their own.
        handler.postDelayed(bufferCheckTask, 1000);
    }

    /**
     * Runs on the thread calling open() or read(). For cellular it builds a fresh source each
     * time, closes the old one, then updates cellularSource, currentSource and onWifi before
     * clearing the flag. With no cellular Network or client, the flag is cleared and nothing is
     * switched.
     */
    private void handleSwitch() {
        if (pendingSwitch == 0) return;

        DataSource oldSource = currentSource;
        DataSource newSource;

        if (pendingSwitch == 1) { // switch to cellular
            if (cellularNetwork.get() == null) {
                Log.e(TAG, "handleSwitch failed, cellular network is not available when switch was executed.");
                pendingSwitch = 0; // Reset state
                return;
            }
            OkHttpClient cellularClient = CellularOkHttpClientProvider.getClient(httpClient);
            if (cellularClient == null) {
                Log.e(TAG, "handleSwitch failed, could not create cellular client.");
                pendingSwitch = 0; // Reset state
                return;
            }
            DataSource.Factory rawCellularFactory = new OkHttpDataSource.Factory(cellularClient);
            if (cache != null) {
                // FLAG_IGNORE_CACHE_ON_ERROR makes CacheDataSource bypass the cache for the rest
                // of a request after a cache error.
                newSource = new CacheDataSource.Factory()
                        .setCache(cache)
                        .setUpstreamDataSourceFactory(rawCellularFactory)
                        .setFlags(CacheDataSource.FLAG_IGNORE_CACHE_ON_ERROR)
                        .createDataSource();
            } else {
                newSource = rawCellularFactory.createDataSource();
            }
            // Replays the stored listeners, because this source did not exist when
            // addTransferListener ran.
            for (TransferListener listener : transferListeners) {
                newSource.addTransferListener(listener);
            }
            Log.d(TAG, "Cellular source created just-in-time in handleSwitch.");

        } else { // switch to WiFi
            newSource = wifiSource;
        }

        // Returns with pendingSwitch still set; checkBuffer's 10 s timeout clears it.
        if (newSource == oldSource) {
            return;
        }

        if (oldSource != null) {
            try {
                oldSource.close();
            } catch (IOException e) {
                Log.w(TAG, "Failed to close old data source during switch.", e);
            }
        }

        // All three fields are derived from newSource so they agree; cellularSource is null
        // exactly when the WiFi source is current.
        cellularSource = (newSource == wifiSource) ? null : newSource;
        currentSource = newSource;
        onWifi = (newSource == wifiSource);

        Log.i(TAG, "Switch successful. New source is now: " + (onWifi ? "WiFi" : "Cellular"));
        pendingSwitch = 0;
    }

    /**
     * Returns false for null. Local file URIs count as local except paths under /android_asset/. A
     * true result stops open() and read() from switching networks.
     */
    private boolean isLocalFile(Uri uri) {
        if (uri == null) {
            return false;
        }
        return MediaUtils.isLocalFileUri(uri) && !uri.getPath().startsWith("/android_asset/");
    }

    /**
     * Catches any exception from the tip manager so that a failed tip does not escape the handler
     * callback.
     */
    private static void showNetworkTip() {
        try {
            NetworkTipManager.getInstance().showNetworkTip();
        } catch (Exception e) {
            Log.e(TAG, "Failed to show network tip", e);
        }
    }

    /**
     * The method to response network switch
     * When buffer is not long enough, the network would switch
     */
    private void switchToCellular() {
        // With cellular assist disabled, this posts a tip and leaves pendingSwitch at 0.
        // checkBuffer may then post a tip on each one-second check while the buffer stays under 12
        // s.
        if (!NetworkOptimizationHelper.isCellularAssistEnabled()) {
            Log.d(TAG, "Cellular assist is disabled by user setting. Showing tip.");
            handler.post(DualChannelDataSource::showNetworkTip);
            return;
        }

        Log.d(TAG, "switchToCellular called.");
        if (!onWifi) {
            Log.d(TAG, "Already on cellular, switch request ignored.");
            return;
        }

        // The Network arrives later through onCellularAvailable, so handleSwitch may still find
        // none and drop the flag.
        cellularStarted = true;
        cellularManager.start();
        pendingSwitch = 1;
        switchRequestTime = SystemClock.elapsedRealtime();
    }

    private void switchToWifi() {
        Log.d(TAG, "switchToWifi called.");
        if (onWifi) {
            Log.d(TAG, "Already on WiFi, switch request ignored.");
            return;
        }
        // Stops cellular requests only if this instance started them.
        if (cellularStarted) cellularManager.stop();
        pendingSwitch = 2;
        switchRequestTime = SystemClock.elapsedRealtime();
        recoveryCount = 0;
        Log.i(TAG, "Initiating switch to WiFi DataSource. Flag set.");
    }

    // --- Interface methods: Proxy methods that require implementation ---
    @Override
    public long open(DataSpec dataSpec) throws IOException {
        // A pending switch is applied before opening, so a reopen after SwitchDataSourceException
        // lands on the new source. Otherwise the 3 s WiFi grace period restarts.
        Log.i(TAG, "open() called. Uri: " + dataSpec.uri + ", Position: " + dataSpec.position);
        
        if (pendingSwitch != 0) {
            Log.i(TAG, "Executing preemptive switch in open() because a switch was pending.");
            handleSwitch();
        } else {
            Log.d(TAG, "No pending switch. Resetting/Starting WiFi protection period timer.");
            wifiOnlyStart = SystemClock.elapsedRealtime();
        }

        // Only the first open forces the WiFi state; later opens keep whatever source is current.
        if (!opened) {
            Log.d(TAG, "First open in this session. Initializing state to WiFi.");
            onWifi = true;
            currentSource = wifiSource;
            cellularStarted = false;
            opened = true;
        }
        // close() stopped listening; a reopened source listens again (removed first so it is
        // never registered twice).
        cellularManager.removeListener(this);
        cellularManager.addListener(this);

        // Removing before posting leaves exactly one loop running after repeated opens.
        handler.removeCallbacks(bufferCheckTask);
        handler.post(bufferCheckTask);
        Log.d(TAG, "Buffer check loop started/restarted.");

        Log.i(TAG, "Opening current source: " + currentSource.getClass().getSimpleName());
        try {

            return currentSource.open(dataSpec);
            
        } catch (IOException e) {
            // A local file that fails to open is rethrown unchanged, since switching networks
            // would not help.
            if (isLocalFile(dataSpec.uri)) {
                Log.w(TAG, "Local file open failed, not attempting network switch: " + dataSpec.uri, e);
                throw e;
            }
            // Switches only if a cellular Network is already known. The exception makes the caller
            // retry, and the retried open() runs handleSwitch.
            if (onWifi && cellularNetwork.get() != null) {
                Log.w(TAG, "Network source failed to open. Attempting to switch to cellular.", e);
                switchToCellular();
                throw new SwitchDataSourceException("WiFi open failed, switching to cellular.");
            }
            throw e;
        }
    }

    @Override
    public void close() throws IOException {
        Log.i(TAG, "close() called. Releasing all resources.");

        // Stops the loop and the callbacks until the next open() restarts both.
        handler.removeCallbacks(bufferCheckTask);
        if (cellularManager != null) {
            cellularManager.removeListener(this);
        }

        if (currentSource != null) {
            currentSource.close();
        }
    }

    @Override
    public int read(@NonNull byte[] buffer, int offset, int length) throws IOException {
        // A switch here closes the source mid-stream, so the exception forces the caller to reopen
        // with a new DataSpec. If handleSwitch changed nothing, reading continues on the current
        // source.
        if (pendingSwitch != 0) {
            String oldSourceName = onWifi ? "WiFi" : "Cellular";
            Log.i(TAG, "Executing switch in read()");
            DataSource sourceBefore = currentSource;
            handleSwitch();
            String newSourceName = onWifi ? "WiFi" : "Cellular";
            if (currentSource != sourceBefore) {
                throw new SwitchDataSourceException("DataSource switched from " + oldSourceName + " to " + newSourceName);
            }
        }

        try {
            // If there is no pending switch, delegate normally to the underlying source
            return currentSource.read(buffer, offset, length);
        } catch (HttpDataSource.HttpDataSourceException e) {
            // An HTTP error on WiFi flags a cellular switch for the next open() or read(), and the
            // error is still rethrown.
            Uri uri = getUri();
            if (onWifi && cellularNetwork.get() != null && !isLocalFile(uri)) {
                Log.w(TAG, "HTTP error on WiFi, attempting to switch to cellular", e);
                switchToCellular();
            }
            // Re-throw the exception for the upper layer (e.g., ExoPlayer) to handle retry
            throw e;
        }
    }

    /**
     * Reflects whichever source is current, which can differ from the one that served the last
     * open() if a switch has happened since.
     */
    @Override
    public Map getResponseHeaders() {
        // Uses the current source's response headers
        return currentSource.getResponseHeaders();
    }

    @Override
    public void addTransferListener(@NonNull TransferListener transferListener) {
        // Add listener to both potential upstream data sources
        transferListeners.add(transferListener);
        // Each listener goes to the WiFi source now and to any existing cellular source, and is
        // stored for cellular sources built later.
        wifiSource.addTransferListener(transferListener);
        if(cellularSource != null) {
            cellularSource.addTransferListener(transferListener);
        }
    }

    @Nullable
    @Override
    public Uri getUri() {
        // Return current effective URI
        return currentSource != null ? currentSource.getUri() : null;
    }


    @Override
    public void onCellularAvailable(Network network) {
        Log.i(TAG, "onCellularAvailable: " + network);
        // handleSwitch and the failure paths in open() and read() check this value before
        // attempting a cellular switch.
        cellularNetwork.set(network);
    }

    @Override
    public void onCellularLost() {
        Log.w(TAG, "onCellularLost: Cellular network is no longer available.");
        cellularNetwork.set(null);
    }

    /**
     * Must be called before open() for buffer monitoring to work; with null the loop stops at its
     * first check.
     */
    public void setPlayer(Player player) {
        this.player = player;
    }

    /**
     * A custom IOException that indicates the data source has been switched.
     */
    public static class SwitchDataSourceException extends IOException {
        public SwitchDataSourceException(String message) {
            super(message);
        }
    }
}
