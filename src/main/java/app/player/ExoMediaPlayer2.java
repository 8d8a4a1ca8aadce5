/*
 * Wraps one ExoPlayer instance behind the BaseMediaPlayer API, building each media item from a
 * PlaylistCursor of candidate URLs and falling back to the next URL when a network connection
 * failure is reported. play() resets per-item state, builds the first usable media item through
 * buildMediaSource() and then calls resume(), which starts a main-looper polling loop that
 * refreshes the cached position and duration every updateIntervalMs. A single player listener
 * reacts to state, size and error events, ending the polling when the player reaches ended or
 * idle. When monitorEnabled is set, a transfer callback and an analytics listener accumulate byte
 * and duration counters and track live data sources in cacheEntries. release() undoes all of this
 * in order and nulls the context, so any later play() is rejected.
 */
package app.player;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.Surface;

import androidx.annotation.NonNull;
import androidx.annotation.OptIn;
import androidx.annotation.RestrictTo;
import androidx.media3.common.C;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.e0_2;
import androidx.media3.common.q_2;
import androidx.media3.common.u_2;
import androidx.media3.common.util.UnstableApi;
import androidx.media3.common.v_2;
import androidx.media3.datasource.DataSpec;
import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.analytics.AnalyticsListener;
import androidx.media3.exoplayer.trackselection.f_2;

import com.google.renamedgson.stream.ChunkString;
import com.solvilix.tools.media.MediaPlayer;
import com.solvilix.tools.media.widget.video.IVideoView;

import common.AccessibilityUtils;

import java.io.File;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import transfer.TransferCallback;

import media.MediaItemInfo;
import media.MediaUtils;
import counter.CallCounter;
import cache.CacheManager;
import util.AppLogger;
import util.CellularAssist;

/**
 * Media player backed by ExoPlayer.
 */
@UnstableApi
public class ExoMediaPlayer2 extends BaseMediaPlayer {

    // default update interval
    private int updateIntervalMs = 60;
    /**
     * Requested speed, 1 by default; syncSpeed() re-applies it after play, pause and resume
     * whenever the player's actual speed differs.
     */
    private float playbackSpeed = 1f;
    private IVideoView videoView;
    /**
     * Null before the first play and after release; buildMediaSource() consumes URLs from it, and
     * retryWithNextUrl() checks it for remaining candidates.
     */
    private PlaylistCursor urlQueue;
    /**
     * Last values stored by updateTimeline(), used to skip ticks where neither value changed;
     * playInternal() resets both to 0.
     */
    private long lastPositionMs = C.TIME_UNSET;
    private long lastDurationMs = C.TIME_UNSET;
    /**
     * Makes onFirstReady() run once per item: set on the first STATE_READY and cleared by
     * playInternal() and release().
     */
    private boolean firstReadyHandled = false;
    /**
     * Per-item counters, zeroed in playInternal(): cache bytes come from the transfer callback,
     * network bytes and loaded media duration from the analytics listener.
     */
    private final AtomicLong bytesFromCache = new AtomicLong(0L);
    private final AtomicLong bytesFromNetwork = new AtomicLong(0L);
    private final AtomicLong playbackDurationMs = new AtomicLong(0L);
    /**
     * Keyed by data source instance; an entry is created on transfer start or init, removed on
     * transfer end, and any left over are flushed and cleared in release().
     */
    private final ConcurrentHashMap<androidx.media3.datasource.a_2, CacheEntry> cacheEntries = new ConcurrentHashMap<>();
    /**
     * Created lazily by getSharedCache() and then shared by every player instance in the process.
     */
    private static volatile db.DbProvider sharedCache;

    private final TransferCallback cacheListener = new TransferCallback() {
        @Override
        public void onBytesRead(androidx.media3.datasource.a_2 cache, DataSpec span, boolean restart, int bytesRead) {
            // Only reads flagged with restart and carrying a positive byte count are counted;
            // anything else is ignored.
            if (!restart || bytesRead <= 0) return;
            bytesFromCache.addAndGet((long) bytesRead);
            CacheEntry entry = cacheEntries.get(cache);
            if (entry != null) {
                entry.addBytes(bytesRead, SystemClock.elapsedRealtime());
            }
        }

        @Override
        public void onTransferStart(androidx.media3.datasource.a_2 cache, DataSpec span, boolean removed) {
            // Creates an entry only if none exists for this source, taking the URL from the span's
            // a field, or null when the span or that field is null; either way lastSeen is
            // refreshed.
            if (!removed) return;
            long now = SystemClock.elapsedRealtime();
            CacheEntry entry = cacheEntries.get(cache);
            if (entry == null) {
                String url = span != null && span.a != null ? span.a.toString() : null;
                entry = new CacheEntry(now, url);
                cacheEntries.put(cache, entry);
            }
            entry.setLastSeen(now);
        }

        @Override
        public void onTransferEnd(androidx.media3.datasource.a_2 cache, DataSpec span, boolean removed) {
            if (!removed) return;
            // Dropping the entry here means release() only flushes sources whose transfer never
            // ended.
            CacheEntry entry = cacheEntries.remove(cache);
            if (entry == null) return;
        }

        @Override
        public void onTransferInit(androidx.media3.datasource.a_2 cache, DataSpec span, boolean touched) {
            if (!touched) return;
            long now = SystemClock.elapsedRealtime();
            String url = span != null && span.a != null ? span.a.toString() : null;

            // Any existing entry for this source is replaced by a fresh one, and put() returns the
            // replaced entry, or null if there was none, which is what gets passed on.
            CacheEntry entry = cacheEntries.put(cache, new CacheEntry(now, url));
            onCacheEntryUpdated(entry);
        }
    };

    private final AnalyticsListener analyticsListener = new AnalyticsListener() {

        @Override
        public void a(@NonNull AnalyticsListener.a_2 eventTime, @NonNull Object output, long renderTimeMs) {
        }

        @Override
        public void R(@NonNull AnalyticsListener.a_2 eventTime, @NonNull load.LoadInfo loadEventInfo,
                      @NonNull load.LoadData mediaLoadData) {
            // Only loads with dataType 1 and both media bounds set are counted.
            if (mediaLoadData.dataType != 1) return;
            long s = mediaLoadData.mediaStartTimeMs;
            long e = mediaLoadData.mediaEndTimeMs;
            if (s == C.TIME_UNSET || e == C.TIME_UNSET) return;

            // Example: a load covering 2000 to 6000 ms with 500000 bytes adds 500000 to
            // bytesFromNetwork and 4000 to playbackDurationMs; a zero-length or empty load is
            // skipped.
            long dur = e - s;
            long bytes = loadEventInfo.bytesLoaded;
            if (dur <= 0L || bytes <= 0L) return;

            bytesFromNetwork.addAndGet(bytes);
            long total = playbackDurationMs.addAndGet(dur);
            if (total <= 0L) return;
        }
    };
    private final CacheManager cacheManager;
    private final ExoPlayer player;
    private Context context;
    private final Handler handler;
    private final PositionUpdater positionUpdater;

    @OptIn(markerClass = UnstableApi.class)
    public ExoMediaPlayer2(MediaPlayer mediaPlayer, PlayerController.PlayerOptions options) {
        super(mediaPlayer, options);
        this.context = options.context;
        // Bound to the main looper; position polling runs here, and
        // removeCallbacksAndMessages(null) elsewhere cancels every task posted to it.
        this.handler = new Handler(Looper.getMainLooper());
        // The cache manager must exist before the player, since createPlayer() hands it to the
        // media source factory as the upstream data source factory.
        this.cacheManager = new CacheManager(options.context, options.useHttpFallback);
        this.player = createPlayer(options.context, options.decodeFlag, cacheManager);
        if (options.notificationMode) {
            this.player.y(new androidx.media3.common.a_2.e_2().c(5).b(2).a(), false);
        }
        this.positionUpdater = new PositionUpdater();
        // Registered once for the player's lifetime; playInternal() only detaches it briefly while
        // stopping.
        this.player.s(playerListener);
        // Monitoring hooks are attached only under monitorEnabled, and release() removes them
        // under the same flag.
        if (monitorEnabled) {
            this.player.b(analyticsListener);
            cacheManager.setTransferCallback(cacheListener);
        }
    }

    /**
     * Compares the player's current speed with the requested one; setSpeed() repeats that check,
     * so this is a no-op when they already match.
     */
    private void syncSpeed() {
        float cs = getCurrentSpeed();
        if (cs != playbackSpeed) {
            setSpeed(playbackSpeed);
        }
    }

    private void startPositionUpdates() {
        // The first tick fires after updateIntervalMs (60 ms by default); PositionUpdater then
        // reposts itself, so polling runs until stopPositionUpdates(), onPlaybackEnded() or
        // reportError() clears the handler.
        handler.postDelayed(positionUpdater, updateIntervalMs);
        setActive(true);
    }

    private class PositionUpdater implements Runnable {
        @Override
        public void run() {
            updateTimeline();
            handler.postDelayed(this, updateIntervalMs);
        }
    }

    private q_2 buildMediaSource() {
        // Returns null when there is no queue or it is exhausted; callers treat null as "no more
        // URLs" and report failNoUrls().
        if (urlQueue == null || !urlQueue.hasNext()) {
            AppLogger.error("buildMediaSource: no more urls can be played, name: " + name);
            return null;
        }
        Uri uri = null;
        // Takes the first candidate that parses and is not a missing local file, with assets
        // exempt from the file check; for example, an unparseable URL, then a deleted /sdcard
        // file, then an http URL selects the http URL, and uri stays null if none qualifies.
        while (urlQueue.hasNext()) {
            try {
                uri = Uri.parse(urlQueue.nextUrl());
            } catch (Throwable e) {
                AppLogger.error("parse uri failed", e);
                continue;
            }
            if (MediaUtils.isDebugEnabled()) {
                AppLogger.debug("try to check: " + uri.toString());
            }
            // local files that no longer exist are skipped
            if (AccessibilityUtils.isLocalFile(uri) && !uri.getPath().startsWith("/android_asset/")) {
                File f = new File(uri.getPath());
                if (f.exists()) {
                    break;
                } else {
                    AppLogger.warn("file: " + f.getAbsolutePath() + ", is not exists, ignore");
                    uri = null;
                    continue;
                }
            }
            break;
        }
        if (uri == null) {
            AppLogger.error("can not found valid uri, name: " + name);
            return null;
        }
        q_2.c_2 mediaItemBuilder = new q_2.c_2();
        AppLogger.info(new ChunkString(256).append("play: ").append(uri.toString())
                .append(", player name: ").append(name)
                .append(", media item name: ").append(this.urlQueue.getAlbum())
                .burnAfterReading());
        mediaItemBuilder.i(uri);
        String title = urlQueue.getTitle();
        String url = urlQueue.getUrl();
        // Looping is switched on only below, when a cache directory is enabled for this item.
        this.urlQueue.setLooping(false);
        // Caching needs both a title and a URL; otherwise the factory is set to null, clearing any
        // factory left from an earlier item.
        if (TextUtils.isEmpty(title) || TextUtils.isEmpty(url)) {
            AppLogger.info(new ChunkString(256).append("disable cache")
                    .append(", name: ").append(name).burnAfterReading());
            this.cacheManager.setCacheFactory(null);
        } else {
            try {
                // The cache directory comes from the URL and title; any failure while building the
                // cache factory falls back to playing without cache.
                File dir = MediaUtils.getCacheDir(url, title);
                androidx.media3.datasource.cache.g_2 cacheDataSourceFactory =
                        new androidx.media3.datasource.cache.g_2(dir, new evictor.DefaultEvictor(), getSharedCache(context));
                this.cacheManager.setCacheFactory(cacheDataSourceFactory);
                mediaItemBuilder.b(this.urlQueue.getTitle());
                this.urlQueue.setLooping(true);
                AppLogger.info(new ChunkString(256).append("enable cache: ")
                        .append(dir.getAbsolutePath())
                        .append(", name: ").append(name).burnAfterReading());
            } catch (Throwable e) {
                AppLogger.error("enable cache error: ", e);
                this.cacheManager.setCacheFactory(null);
            }
        }
        if (!TextUtils.isEmpty(urlQueue.getArtist())) {
            mediaItemBuilder.e(urlQueue.getArtist());
        }
        return mediaItemBuilder.a();
    }

    private void stopPositionUpdates(boolean notifyFalse) {
        // Removes every task on the shared handler, not just the position updater; the active flag
        // is cleared only when notifyFalse is true.
        handler.removeCallbacksAndMessages(null);
        if (notifyFalse) {
            setActive(false);
        }
    }

    /**
     * Per-data-source record with elapsedRealtime timestamps; lastSeen and firstBytesTime stay -1
     * until the first transfer or the first read sets them.
     */
    private static final class CacheEntry {

        final long createdAt;

        final String url;

        volatile long lastSeen = -1L;

        final AtomicLong totalBytes = new AtomicLong(0L);

        volatile long firstBytesTime = -1L;

        CacheEntry(long createdAt, String url) {
            this.createdAt = createdAt;
            this.url = url;
        }

        void addBytes(long bytes, long eventTime) {
            // Only the first read sets firstBytesTime; later reads just add to the total.
            if (firstBytesTime < 0L) {
                firstBytesTime = eventTime;
            }
            totalBytes.addAndGet(bytes);
        }

        void setLastSeen(long lastTime) {
            this.lastSeen = lastTime;
        }
    }

    @RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
    public static db.DbProvider getSharedCache(Context context) {
        if (sharedCache == null) {
            sharedCache = new db.AppDbProvider(context);
        }
        return sharedCache;
    }

    private void onFirstReady() {

    }

    private float getCurrentSpeed() {
        // Falls back to 1.0 when there is no player or no parameters, so syncSpeed() then treats
        // normal speed as current.
        if (player == null) return 1.0f;
        u_2 params = player.e();
        if (params == null) return 1.0f;
        return params.a;
    }

    private void retryWithNextUrl(PlaybackException error) {
        // With no URLs left, the original playback error is reported; if URLs remain but none is
        // usable, failNoUrls() reports instead.
        if (urlQueue == null || !urlQueue.hasNext()) {
            reportError(error);
            return;
        }
        q_2 next = buildMediaSource();
        if (next == null) {
            failNoUrls();
            return;
        }
        // The next item goes through the same calls as playInternal(), except that the
        // play-when-ready argument here is true, so the retry does not wait for resume().
        player.m(next);
        player.l(true);
        player.prepare();
    }

    private void failNoUrls() {
        reportError(new IllegalArgumentException("no more urls can be played"));
    }

    private void onPlaybackEnded() {
        // Polling stops before a last timeline refresh so the final position is captured; the
        // active flag stays set when keepActive is true.
        handler.removeCallbacksAndMessages(null);
        updateTimeline();
        if (!keepActive)  setActive(false);
    }

    private void releaseCacheManager() {
        if (cacheManager != null) {
            cacheManager.release();
        }
    }

    private void reportError(Throwable error) {
        // Logs, notifies CellularAssist when a context is still held, and cancels all pending
        // handler tasks, which ends position polling.
        AppLogger.error("render error", error);
        if (context != null) {
            CellularAssist.onError(this.context);
        }
        handler.removeCallbacksAndMessages(null);
    }

    private void handlePlaybackError(PlaybackException error) {
        // Only ERROR_CODE_IO_NETWORK_CONNECTION_FAILED triggers a retry with the next URL; every
        // other error, and null, is reported directly.
        if (error != null && isCacheError(error)) {
            retryWithNextUrl(error);
            return;
        }
        reportError(error);
    }

    private boolean isCacheError(PlaybackException ex) {
        return ex != null && ex.errorCode == PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED;
    }

    private void onPlayingChanged(boolean playing) {}

    private void onCacheEntryUpdated(CacheEntry ce) {}

    private void updateTimeline() {
        // No update while the player's timeline equals q_2.i, which the log calls an empty
        // timeline.
        if (Objects.equals(player.i(), q_2.i)) {
            AppLogger.error("updateTimeline time line empty, name: " + name);
            return;
        }
        long p = getPosition();
        long d = getDuration();
        // Position is clamped to duration, so position 10500 with duration 10000 is stored as
        // 10000; a negative value, such as the -1 from getDuration(), skips the update.
        if (p > d && p > 0 && d > 0) {
            p = d;
        }
        if (p < 0 || d < 0) return; // time unset
        boolean sameP = p == lastPositionMs;
        boolean sameD = d == lastDurationMs;
        if (sameP && sameD) return;
        lastPositionMs = p;
        lastDurationMs = d;
    }

    private final Player.d_2 playerListener = new Player.d_2() {

        @Override
        public void A(int reason) {
            v_2.n(this, reason);
        }

        @Override
        public void C(boolean loading) {
            v_2.j(this, loading);
        }

        @Override
        public void E(int state) {
            AppLogger.info("player state: " + state + ", name: " + name);
            if (isBuffering()) {
                return;
            }
            if (state == Player.STATE_READY) {
                onPlayingChanged(player.v());
                if (!firstReadyHandled) {
                    firstReadyHandled = true;
                    onFirstReady();
                }
                applyVideoSize();
            }
            if (isEnded() || isIdle()) {
                onPlaybackEnded();
            }
        }

        @Override
        public void j(u_2 parameters) {
        }

        @Override
        public void Q(PlaybackException error) {
            handlePlaybackError(error);
        }

        @Override
        public void b(e0_2 videoSize) {
            if (videoView == null) return;
            int width = videoSize.a;
            int height = videoSize.b;
            // Sizes with a zero or negative dimension are not passed to the view.
            if (width > 0 && height > 0) {
                float pixelWidthHeightRatio = videoSize.d;
                videoView.setVideoSize(width, height, pixelWidthHeightRatio);
            }
        }

        @Override
        public void onRepeatModeChanged(int repeatMode) {
        }

        @Override
        public void j0(boolean playWhenReady, int reason) {
            onPlayingChanged(playWhenReady);
        }
    };

    private void applyVideoSize() {
        // Reads the current size from the player instead of waiting for a size event, and skips it
        // when no view is bound or the player is idle or ended.
        if (videoView == null) return;
        if (isIdle() || isEnded()) return;
        e0_2 size = player.x();
        int width = size.a;
        int height = size.b;
        float pixelWidthHeightRatio = size.d;
        if (width > 0 && height > 0) {
            videoView.setVideoSize(width, height, pixelWidthHeightRatio);
        }
    }

    public long getDuration() {
        // Returns 0 with no player, -1 when player.i() equals q_2.i, and 0 if the call throws.
        try {
            return player == null ? 0 :
                    (!player.i().equals(q_2.i) ? player.getDuration() : -1L);
        } catch (Throwable e) {
            AppLogger.error("get duration error: " + e + ", name: " + name);
            return 0L;
        }
    }

    public long getPosition() {
        try {
            // Unlike getDuration(), an empty timeline yields position 0 rather than -1.
            return player == null ? 0 :
                    (!Objects.equals(player.i(), q_2.i) ? player.getCurrentPosition() : 0);
        } catch (Throwable e) {
            AppLogger.error("get position error: " + e + ", name: " + name);
            return 0;
        }
    }

    public MediaPlayer.RepeatMode getRepeatMode() {
        // Only REPEAT_MODE_ONE maps to ONE; any other player mode, including REPEAT_MODE_ALL, is
        // reported as OFF.
        return player == null ? MediaPlayer.RepeatMode.REPEAT_MODE_OFF :
                (player.getRepeatMode() == Player.REPEAT_MODE_ONE ?
                        MediaPlayer.RepeatMode.REPEAT_MODE_ONE : MediaPlayer.RepeatMode.REPEAT_MODE_OFF);
    }

    public boolean isEnded() {
        return player != null && player.getPlaybackState() == Player.STATE_ENDED;
    }

    public boolean isIdle() {
        return player != null && player.getPlaybackState() == Player.STATE_IDLE;
    }

    public boolean isBuffering() {
        return player != null && player.getPlaybackState() == Player.STATE_BUFFERING;
    }

    public void playInternal(MediaItemInfo itemInfo) {
        if (context == null) {
            AppLogger.error("play but context is null, name: " + name);
            return;
        }
        // Per-item state is reset before the old item is torn down, so counters and first-ready
        // tracking never carry over.
        this.urlQueue = new PlaylistCursor(itemInfo);
        firstReadyHandled = false;
        bytesFromCache.set(0L);
        bytesFromNetwork.set(0L);
        playbackDurationMs.set(0L);
        // While a previous item is active, the listener is detached around stop(), so the
        // resulting state change does not reach playerListener and trigger onPlaybackEnded().
        if (!isEnded() && !isIdle()) {
            player.p(playerListener);
            player.stop();
            player.s(playerListener);
            this.releaseCacheManager();
        }
        q_2 next = buildMediaSource();
        if (next == null) {
            failNoUrls();
            return;
        }
        // Resets the last position and duration only after a usable URL is found; when none is
        // found, failNoUrls() runs and the player is not given a new item.
        lastPositionMs = lastDurationMs = 0;
        player.m(next);
        player.l(false);
        player.prepare();
        syncSpeed();
    }

    @Override
    public void play(MediaItemInfo itemInfo) {
        if (context == null) {
            AppLogger.error("play but context is null, name: " + name);
            return;
        }
        CellularAssist.onPlay(this.context);
        playInternal(itemInfo);
        resume();
    }

    @Override
    public void setDucking(boolean duck) {
        // Ducking lowers volume to 0.2 instead of muting; un-ducking restores full volume 1.
        float volume = duck ? 0.2f : 1f;
        setVolumeLevel(volume);
    }

    public void setSpeed(float speed) {
        if (player == null) return;
        // Non-positive speeds throw; a speed equal to the current one returns early and leaves
        // playbackSpeed unchanged.
        if (speed <= 0f) throw new IllegalArgumentException("invalid speed: " + speed);
        if (getCurrentSpeed() == speed) {
            AppLogger.info("speed do not need to change, ignore, name: " + name);
            return;
        }
        playbackSpeed = speed;
        player.c(new u_2(playbackSpeed));
    }

    @Override
    public void setRepeatMode(MediaPlayer.RepeatMode repeatMode) {
        if (player == null) return;
        if (getRepeatMode() == repeatMode) {
            AppLogger.debug("repeat mode do not need to changed, ignore, name: " + name);
            return;
        }
        int mode = repeatMode == MediaPlayer.RepeatMode.REPEAT_MODE_ONE ? Player.REPEAT_MODE_ONE : Player.REPEAT_MODE_OFF;
        player.setRepeatMode(mode);
    }

    public void setVolumeLevel(float v) {
        AppLogger.debug("volume " + v + ", name: " + name);
        if (player != null) {
            player.setVolume(v);
        }
    }

    @Override
    public boolean isPlaying() {
        return player != null
                && player.getPlaybackState() == Player.STATE_READY
                && player.v();
    }

    @Override
    protected void bindSurface(Surface surface, IVideoView ivv) {
        player.B();
        this.videoView = ivv;
        // only a valid surface is handed to the player
        if (surface != null && surface.isValid()) {
            player.f(surface);
        }
        applyVideoSize();
    }

    @Override
    public void pause() {
        if (player != null) {
            player.l(false);
        }
        // Polling always stops, but the active flag is cleared only when keepActive is false.
        stopPositionUpdates(!keepActive);
        syncSpeed();
    }

    @Override
    public void release() {
        // Monitoring hooks are removed and polling stopped before the player is released, so no
        // callbacks or ticks arrive during teardown.
        super.release();
        if (monitorEnabled) {
            player.a(analyticsListener);
            this.cacheManager.setTransferCallback(null);
        }
        stopPositionUpdates(true);
        handler.removeCallbacksAndMessages(null);
        urlQueue = null;
        firstReadyHandled = false;
        AppLogger.info(new ChunkString(128).append("release, name: ").append(name).burnAfterReading());
        pause();
        player.release();
        if (monitorEnabled) {
            // Entries still present are those whose transfer never ended; each is passed to
            // onCacheEntryUpdated() once before the map is cleared.
            for (CacheEntry ce : cacheEntries.values()) {
                onCacheEntryUpdated(ce);
            }
            cacheEntries.clear();
        }
        this.releaseCacheManager();
        // The context is nulled right after, so a second release() does not increment the counter
        // again.
        if (context != null) {
            CallCounter.increment();
        }
        this.context = null;
    }

    @Override
    public void resume() {
        if (player != null) {
            player.l(true);
        }
        // Polling starts on every resume; with no player the play call is skipped but polling and
        // the active flag still start.
        startPositionUpdates();
        syncSpeed();
    }

    @OptIn(markerClass = UnstableApi.class)
    private ExoPlayer createPlayer(Context context, int decodeFlag,
                                   androidx.media3.datasource.a_2.a_3 upstreamDataSourceFactory) {
        Context applicationContext = context.getApplicationContext();
        DefaultRenderersFactory regensf = new AudioSinkRenderersFactory(applicationContext);
        // decodeFlag 2 and 4 configure the renderers factory differently; any other value leaves
        // its defaults.
        if (decodeFlag == 2) {
            regensf.l(false);
        }
        if (decodeFlag == 4) {
            regensf.l(true).j();
        }
        extractor.Extractors extractorsFactory = new extractor.Extractors();

        extractorsFactory.configure(true);
        androidx.media3.exoplayer.source.i_2 mediaSourceFactory =
                new androidx.media3.exoplayer.source.i_2(upstreamDataSourceFactory, extractorsFactory);
        f_2.e_2 params = new f_2.e_2.a_2(applicationContext)
                .C();
        new f_2(applicationContext).f0(params);
        return new ExoPlayer.b_2(applicationContext)
                .p(mediaSourceFactory)
                .h();
    }
}
