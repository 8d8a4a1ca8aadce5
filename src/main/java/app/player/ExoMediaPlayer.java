/*
 * Wraps a media3 ExoPlayer behind BaseMediaPlayer. play() prepares an item by walking its urls
 * through a PlaylistCursor and taking the first usable one, optionally attaches a per-item
 * SimpleCache through the DualChannelSourceFactory, then resumes. A main-looper Handler runs a
 * PositionUpdater that reposts itself every updateIntervalMs to record position and duration;
 * pause, reaching ended or idle, render errors and release clear that queue. Player events return
 * through playerListener: ready fires first-ready and video size updates, and retryable errors
 * switch to the next url from the same cursor. With statsEnabled set, transfer and analytics
 * listeners count network bytes, per-source transfer records and loaded media bytes and duration.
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
import androidx.media3.common.AudioAttributes;
import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.PlaybackParameters;
import androidx.media3.common.Player;
import androidx.media3.common.Timeline;
import androidx.media3.common.VideoSize;
import androidx.media3.common.util.UnstableApi;
import androidx.media3.database.DatabaseProvider;
import androidx.media3.database.StandaloneDatabaseProvider;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DataSpec;
import androidx.media3.datasource.TransferListener;
import androidx.media3.datasource.cache.NoOpCacheEvictor;
import androidx.media3.datasource.cache.SimpleCache;
import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.analytics.AnalyticsListener;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.exoplayer.source.LoadEventInfo;
import androidx.media3.exoplayer.source.MediaLoadData;
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector;
import androidx.media3.extractor.DefaultExtractorsFactory;

import com.google.renamedgson.stream.ChunkString;
import com.solvilix.base.http.cellular.NetworkTipManager;
import com.solvilix.tools.media.MediaPlayer;
import com.solvilix.tools.media.MediaPlayer.RepeatMode;
import com.solvilix.tools.media.widget.video.IVideoView;

import media.cache.DualChannelSourceFactory;

import counter.CallCounter;

import java.io.File;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import mc.MediaItemInfo;
import mc.MediaUtils;

import assist.CellularAssist;
import logging.Logger;

@UnstableApi
public class ExoMediaPlayer extends BaseMediaPlayer {
    private static final String TAG = "ExoMediaPlayer";
    /**
     * One database provider for every instance, created lazily by getSharedCache and handed to
     * each SimpleCache; volatile so a write on one thread is seen by others.
     */
    private static volatile DatabaseProvider sharedCache;
    /**
     * Total bytes received from network sources, added by transferListener (attached only with
     * statsEnabled) and reset to 0 in prepare.
     */
    private final AtomicLong bytesTransferred;
    /**
     * Bytes and media milliseconds of completed loads with dataType 1, summed by
     * analyticsListener; their ratio is an average rate, e.g. 160000 bytes over 10000 ms is 16
     * bytes per media ms.
     */
    private final AtomicLong renderedBytes;
    private final AtomicLong renderedDurationMs;
    private IVideoView videoView;
    private ExoPlayer player;
    /**
     * Cursor over the current item's urls, replaced on each prepare; selectValidMediaItem consumes
     * from it, so urls skipped or already tried are not offered again during error recovery.
     */
    private PlaylistCursor urlQueue;
    private final PositionUpdater updateTask;
    private Context context;
    private final Handler handler;
    private final DualChannelSourceFactory cacheManager;
    /**
     * Delay between timeline updates, fixed at 60 ms by the constructor.
     */
    private int updateIntervalMs;
    /**
     * Speed last applied through setSpeed; restoreSpeed reapplies it on pause and resume when the
     * player's actual speed differs.
     */
    private float speed;
    /**
     * Start as C.TIME_UNSET and hold the last position and duration pair accepted by
     * updateTimeline, so an unchanged pair returns early.
     */
    private long lastPositionMs;
    private long lastDurationMs;

    /**
     * Set on the first STATE_READY after prepare so onFirstReady runs once per item; cleared by
     * prepare and release.
     */
    private boolean started;


    /**
     * Registered with NetworkTipManager in the constructor and removed in release; its callbacks
     * only log.
     */
    private final NetworkTipManager.OnNetworkTipListener networkTipListener = new NetworkTipManager.OnNetworkTipListener() {
        @Override
        public void onCellularAssistEnabled() {
            Logger.info(TAG, "User enabled cellular assist from tip dialog.");
        }

        @Override
        public void onNoMoreRemindSelected() {
            Logger.info(TAG, "User selected no more remind for cellular assist.");
        }

        @Override
        public void onTipDismissed() {
            // 不处理
        }
    };


    /**
     * One TransferStats per DataSource with a recorded network transfer; a concurrent map so the
     * listener callbacks and the flush in release can share it without extra locking.
     */
    private final ConcurrentHashMap<DataSource, ExoMediaPlayer.TransferStats> transfers;
    /**
     * Attached to cacheManager only when statsEnabled; every callback returns at once for
     * non-network transfers.
     */
    private final TransferListener transferListener =
            new TransferListener() {
                @Override
                public void onBytesTransferred(DataSource dataSource, DataSpec dataSpec, boolean isNetwork, int bytesTransferred) {
                    if (!isNetwork) {
                        return;
                    }
                    // Zero or negative counts add nothing to the total or to any record.
                    if (bytesTransferred <= 0) {
                        return;
                    }
                    ExoMediaPlayer.this.bytesTransferred.addAndGet(bytesTransferred);
                    // Without a record for this source the bytes count only toward the overall
                    // total.
                    ExoMediaPlayer.TransferStats stats = transfers.get(dataSource);
                    if (stats != null) {
                        stats.onBytesRead(bytesTransferred, SystemClock.elapsedRealtime());
                    }
                }

                @Override
                public void onTransferInitializing(
                        DataSource dataSource, DataSpec dataSpec, boolean isNetwork) {
                    if (!isNetwork) {
                        return;
                    }
                    // Initializing a new transfer on a source flushes and drops its earlier
                    // record, so each record covers one transfer.
                    ExoMediaPlayer.TransferStats stats = transfers.remove(dataSource);
                    if (stats == null) {
                        return;
                    }
                    onTransferStats(stats);
                }

                @Override
                public void onTransferStart(
                        DataSource dataSource, DataSpec dataSpec, boolean isNetwork) {
                    if (!isNetwork) {
                        return;
                    }
                    long now = SystemClock.elapsedRealtime();
                    String uri = dataSpec != null && dataSpec.uri != null ? dataSpec.uri.toString() : null;
                    // put returns any earlier record for the same source, which is flushed;
                    // onTransferStats receives null when there was none.
                    ExoMediaPlayer.TransferStats previous = transfers.put(dataSource, new ExoMediaPlayer.TransferStats(now, uri));
                    onTransferStats(previous);
                }

                @Override
                public void onTransferEnd(
                        DataSource dataSource, DataSpec dataSpec, boolean isNetwork) {
                    if (!isNetwork) {
                        return;
                    }
                    long now = SystemClock.elapsedRealtime();
                    ExoMediaPlayer.TransferStats stats = transfers.get(dataSource);
                    // An end with no recorded start creates a record starting now so the end time
                    // is kept; it stays in the map until the next init on that source or release.
                    if (stats == null) {
                        String uri = dataSpec != null && dataSpec.uri != null ? dataSpec.uri.toString() : null;
                        stats = new ExoMediaPlayer.TransferStats(now, uri);
                        transfers.put(dataSource, stats);
                    }
                    stats.onTransferEnd(now);
                }
            };
    /**
     * Registered only when statsEnabled and removed in release under the same check.
     */
    private final AnalyticsListener analyticsListener =
            new AnalyticsListener() {
                @Override
                public void onLoadCompleted(@NonNull AnalyticsListener.EventTime eventTime,
                              @NonNull LoadEventInfo loadEventInfo,
                              @NonNull MediaLoadData mediaLoadData) {
                    // Only loads with dataType 1 are counted; every other data type is ignored.
                    if (mediaLoadData.dataType != 1) {
                        return;
                    }
                    long mediaStart = mediaLoadData.mediaStartTimeMs;
                    long mediaEnd = mediaLoadData.mediaEndTimeMs;
                    // Loads without known media bounds cannot yield a duration, so they add
                    // nothing.
                    if (mediaStart == C.TIME_UNSET || mediaEnd == C.TIME_UNSET) {
                        return;
                    }
                    // E.g. a chunk spanning 20000 to 30000 ms with 160000 bytes loaded adds 10000
                    // ms and 160000 bytes.
                    long durationMs = mediaEnd - mediaStart;
                    long loadBytes = loadEventInfo.bytesLoaded;
                    // Empty or reversed ranges and loads with no bytes are skipped, keeping both
                    // sums consistent with each other.
                    if (durationMs <= 0 || loadBytes <= 0) {
                        return;
                    }
                    renderedBytes.addAndGet(loadBytes);
                    renderedDurationMs.addAndGet(durationMs);
                }

                @Override
                public void onRenderedFirstFrame(
                        @NonNull AnalyticsListener.EventTime eventTime,
                        @NonNull Object output,
                        long renderTimeMs) {
                }
            };
    /**
     * Attached in the constructor and removed first thing in release after super.release.
     */
    private final Player.Listener playerListener =
            new Player.Listener() {
                @Override
                public void onPlaybackStateChanged(int playbackState) {
                    Logger.info(TAG, "player state: " + playbackState + ", name: " + name);

                    // Buffering does nothing here; only ready, ended and idle are acted on.
                    if (isBuffering()) {
                        return;
                    }

                    // In ready state the playing flag follows playWhenReady, first-ready fires
                    // once per prepare, and the view gets the current video size.
                    if (playbackState == Player.STATE_READY) {
                        onPlayingChanged(player.getPlayWhenReady());
                        if (!started) {
                            started = true;
                            onFirstReady();
                        }
                        updateVideoSize();
                    }

                    // Ended or idle stops the update loop after one final timeline update.
                    if (isEnded() || isIdle()) {
                        updateAndStop();
                    }
                }

                @Override
                public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {
                }

                @Override
                public void onVideoSizeChanged(VideoSize videoSize) {
                    // Zero or negative sizes mean no video size is known yet and are not forwarded
                    // to the view.
                    if (videoView == null || videoSize.width <= 0 || videoSize.height <= 0) {
                        return;
                    }
                    videoView.setVideoSize(videoSize.width, videoSize.height, videoSize.pixelWidthHeightRatio);
                }

                @Override
                public void onPositionDiscontinuity(
                        @NonNull Player.PositionInfo oldPosition,
                        @NonNull Player.PositionInfo newPosition,
                        int reason) {
                }

                @Override
                public void onPlayWhenReadyChanged(boolean playWhenReady, int reason) {
                    onPlayingChanged(playWhenReady);
                }

                @Override
                public void onPlayerError(PlaybackException error) {
                    // Chooses between retrying with the next url and reporting the error.
                    handlePlaybackError(error);
                }

                @Override
                public void onRepeatModeChanged(int repeatMode) {
                }
            };

    @OptIn(markerClass = UnstableApi.class)
    public ExoMediaPlayer(MediaPlayer controller, PlayerController.PlayerOptions options) {
        // Order matters: NetworkTipManager is initialised before the listener is added, and
        // cacheManager is built first because the player's media source factory reads through it;
        // the built player is then handed back to cacheManager.
        super(controller, options);

        this.updateIntervalMs = 60;
        this.speed = 1.0F;
        this.lastPositionMs = C.TIME_UNSET;
        this.lastDurationMs = C.TIME_UNSET;
        this.started = false;
        this.bytesTransferred = new AtomicLong(0L);
        this.renderedBytes = new AtomicLong(0L);
        this.renderedDurationMs = new AtomicLong(0L);
        this.transfers = new ConcurrentHashMap<>();

        this.player = null;
        this.context = options.context;
        // All position updates run on the main looper; every removeCallbacksAndMessages(null) on
        // this handler clears its whole queue, not only updateTask.
        this.handler = new Handler(Looper.getMainLooper());

        // 初始化蜂窝辅助管理器
        NetworkTipManager.init(context);
        NetworkTipManager.getInstance().addListener(networkTipListener);

        this.cacheManager = new DualChannelSourceFactory(context, handler, options.useHttpFallback);
        this.player = createExoPlayer(options.context, options.decodeFlag, cacheManager);
        cacheManager.setPlayer(player);

        if (options.notificationMode) {
            // Notification mode sets audio attributes with usage 5 and content type 2, passing
            // false so the player does not handle audio focus itself.
            player.setAudioAttributes(
                    new AudioAttributes.Builder().setUsage(5).setContentType(2).build(), false);
        }

        this.updateTask = new PositionUpdater();
        player.addListener(playerListener);

        // The stats listeners are attached only when statsEnabled; release detaches them under the
        // same check.
        if (statsEnabled) {
            player.addAnalyticsListener(analyticsListener);
            cacheManager.setListener(transferListener);
        }
    }

    private void restoreSpeed() {
        float currentSpeed = getPlaybackSpeed();
        // Exact float comparison; on a mismatch setSpeed reapplies the stored speed, leaving the
        // field unchanged.
        if (currentSpeed != speed) {
            setSpeed(speed);
        }
    }

    private void startPositionUpdates() {
        // The first update runs one interval after this call; PositionUpdater keeps the chain
        // going from then on.
        handler.postDelayed(updateTask, updateIntervalMs);
        notifyPlaying(true);
    }


    /**
     * Reposts itself after every run, so the loop only ends when the handler's callbacks are
     * removed by stopPositionUpdates, updateAndStop, reportRenderError or release.
     */
    private class PositionUpdater implements Runnable {
        @Override
        public void run() {
            updateTimeline();

            handler.postDelayed(this, updateIntervalMs);
        }
    }

    /**
     * Takes urls from the cursor until one is usable: a non-local URI, an asset path, or a local
     * file that exists. Empty urls and urls that fail to parse are skipped. Returns null when the
     * cursor is empty or no url is usable.
     */
    private MediaItem.Builder selectValidMediaItem() {
        if (urlQueue == null || !urlQueue.hasNext()) {
            return null;
        }
        // Holds the current candidate; reset to null when a local file is missing, so a loop that
        // ends on such a url returns null.
        Uri selectedUri = null;
        while (urlQueue.hasNext()) {
            Uri currentUri;
            try {
                String url = urlQueue.nextUrl();
                if (TextUtils.isEmpty(url)) {
                    continue;
                }
                currentUri = Uri.parse(url);
            } catch (Throwable e) {
                Logger.exception(TAG, "parse uri failed", e);
                continue;
            }
            selectedUri = currentUri;
            if (MediaUtils.isDebug()) {
                Logger.debug(TAG, "try to check: " + currentUri.toString());
            }
            boolean isLocalFile = MediaUtils.isLocalFileUri(currentUri);
            // Remote uris and asset paths are accepted without a file check; e.g. a file uri whose
            // path starts with /android_asset/ breaks here.
            if (!isLocalFile || currentUri.getPath().startsWith("/android_asset/")) {
                break;
            }
            File destinationFile = new File(currentUri.getPath());
            if (destinationFile.exists()) {
                break;
            }

            Logger.warn(TAG, "file: " + destinationFile.getAbsolutePath() + ", is not exists, ignore");
            selectedUri = null;
        }

        if (selectedUri == null) {
            Logger.error(TAG, "can not found valid uri, name: " + name);
            return null;
        }

        MediaItem.Builder mediaBuilder = new MediaItem.Builder();
        Logger.debug(TAG, "Selected valid URI: " + selectedUri.toString() + ", name: " + name);
        mediaBuilder.setUri(selectedUri);

        // Asset uris, bare paths or file uris, default to audio/mpeg.
        if (selectedUri.toString().startsWith("/android_asset/")
                || (MediaUtils.isLocalFileUri(selectedUri)
                        && selectedUri.getPath().startsWith("/android_asset/"))) {
            mediaBuilder.setMimeType("audio/mpeg");
        }

        MediaItemInfo item = urlQueue.getItem();
        // A mime type on the item overrides the asset default.
        if (item != null && !TextUtils.isEmpty(item.getMimeType())) {
            mediaBuilder.setMimeType(item.getMimeType());
        }

        return mediaBuilder;
    }

    private void prepareSource(MediaItemInfo info) {
        // A fresh cursor per prepare, so recovery after this only walks this item's urls.
        this.urlQueue = new PlaylistCursor(info);
        String cacheKey = info.getCacheKey();
        String cacheDirName = info.getCacheDirName();

        MediaItem.Builder mediaBuilder = selectValidMediaItem();
        // No usable url means nothing is set on the player and the failure is reported.
        if (mediaBuilder == null) {
            reportNoMoreUrls();
            return;
        }

        DefaultMediaSourceFactory mediaSourceFactory =
                new DefaultMediaSourceFactory(cacheManager);
        // Looping is off unless a cache is created below.
        urlQueue.setLooping(false);

        // A missing cache key or directory name plays the item without a cache, clearing any cache
        // from the previous item.
        if (TextUtils.isEmpty(cacheDirName) || TextUtils.isEmpty(cacheKey)) {
            Logger.info(TAG, new ChunkString(256)
                    .append("disable cache")
                    .append(", name: ")
                    .append(name)
                    .burnAfterReading());
            cacheManager.setCache(null);
        } else {
            try {
                File cachePath = MediaUtils.getCacheDir(cacheKey, cacheDirName);
                SimpleCache mediaCache =
                        new SimpleCache(
                                cachePath,
                                new NoOpCacheEvictor(),
                                getSharedCache(context));
                cacheManager.setCache(mediaCache);
                // Sets the item's custom cache key to the cursor's title and turns looping on only
                // after the cache was created.
                mediaBuilder.setCustomCacheKey(urlQueue.getTitle());
                urlQueue.setLooping(true);
            } catch (Throwable e) {
                Logger.exception(TAG, "enable cache error: ", e);
                cacheManager.setCache(null);
            }
        }

        player.setMediaSource(mediaSourceFactory.createMediaSource(mediaBuilder.build()));
        // Only loads the source; playback starts when resume sets playWhenReady.
        player.prepare();
    }

    private void stopPositionUpdates(boolean recordLog) {
        // Clears everything queued on the handler, then reports not playing only when asked.
        handler.removeCallbacksAndMessages(null);
        if (recordLog) {
            notifyPlaying(false);
        }
    }

    /**
     * Returns 0 with no player and -1 while the timeline is empty.
     */
    public long getDuration() {
        try {
            if (player == null) {
                return 0;
            }
            // player.getDuration may return C.TIME_UNSET when unknown, which updateTimeline
            // rejects through its negative check.
            return player.getCurrentTimeline().equals(Timeline.EMPTY)
                    ? -1
                    : player.getDuration();
        } catch (Throwable e) {
            Logger.error(TAG, "get duration error: " + e + ", name: " + name);
            return 0;
        }
    }

    /**
     * Returns 0 with no player, while the timeline is empty, or on error.
     */
    public long getPosition() {
        try {
            return player == null || Objects.equals(player.getCurrentTimeline(), Timeline.EMPTY)
                    ? 0
                    : player.getCurrentPosition();
        } catch (Throwable e) {
            Logger.error(TAG, "get position error: " + e + ", name: " + name);
            return 0;
        }
    }

    /**
     * 获取ExoPlayer当前的循环模式
     *
     * @return 当前循环模式 (REPEAT_MODE_OFF(默认) 或 REPEAT_MODE_ONE(单曲循环))
     */
    public RepeatMode getRepeatMode() {
        if (player == null) {
            // 如果播放器为空，返回默认模式
            return RepeatMode.REPEAT_MODE_OFF;
        }

        // Any ExoPlayer mode other than REPEAT_MODE_ONE, REPEAT_MODE_ALL included, reports as OFF.
        switch (player.getRepeatMode()) {
            case Player.REPEAT_MODE_ONE:
                return RepeatMode.REPEAT_MODE_ONE;
            case Player.REPEAT_MODE_OFF:
            default:
                return RepeatMode.REPEAT_MODE_OFF;
        }
    }


    @RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
    public static DatabaseProvider getSharedCache(Context context) {
        // Created on the first call from that call's context and reused after it; contexts passed
        // later are not used.
        if (sharedCache == null) {
            sharedCache = new StandaloneDatabaseProvider(context);
        }

        return sharedCache;
    }

    private float getPlaybackSpeed() {
        if (player == null) {
            return 1.0f;
        }

        PlaybackParameters playbackParameters = player.getPlaybackParameters();
        // Missing parameters count as normal speed 1.0.
        return playbackParameters == null ? 1.0f : playbackParameters.speed;
    }

    private void handlePlaybackError(PlaybackException error) {
        // Only a non-null error with the retryable code is recovered; everything else, null
        // included, is reported.
        if (error != null && isRetryableError(error)) {
            recoverFromError(error);
        } else {
            reportRenderError(error);
        }
    }

    /**
     * Replaces the item with the next usable url and starts it with the same
     * setPlayWhenReady(true) call that resume uses.
     */
    private void recoverFromError(PlaybackException error) {
        // Recovery needs urls left in the cursor; otherwise the original error is reported.
        if (urlQueue == null || !urlQueue.hasNext()) {
            reportRenderError(error);
            return;
        }

        MediaItem.Builder mediaBuilder = selectValidMediaItem();
        if (mediaBuilder == null) {
            reportNoMoreUrls();
            return;
        }

        MediaItem newItem = mediaBuilder.build();

        // Each retry advances the same cursor, so repeated errors walk the item's urls until none
        // remain.
        player.setMediaItem(newItem);
        player.setPlayWhenReady(true);
        player.prepare();
    }

    private void reportNoMoreUrls() {
        reportRenderError(new IllegalArgumentException("no more urls can be played"));
    }

    /**
     * The queue is cleared before the last update, so no pending update runs after it. With
     * keepPlayingState set, the updating flag stays on.
     */
    private void updateAndStop() {
        handler.removeCallbacksAndMessages(null);
        updateTimeline();
        if (!keepPlayingState) {
            notifyPlaying(false);
        }
    }

    private boolean isRetryableError(PlaybackException error) {
        // Only error code 2001 is retried.
        return error != null && error.errorCode == 2001;
    }

    @OptIn(markerClass = UnstableApi.class)
    private ExoPlayer createExoPlayer(
            Context targetContext, int renderMode, DataSource.Factory sourceFactory) {
        // The renderer, track selector and player builders all get the application context.
        Context appContext = targetContext.getApplicationContext();

        DefaultRenderersFactory renderersFactory = new AudioSinkRenderersFactory(appContext);
        // renderMode 2 turns decoder fallback off; 4 turns it on and forces synchronous codec
        // queueing; other values keep the factory defaults.
        if (renderMode == 2) {
            renderersFactory.setEnableDecoderFallback(false);
        }
        if (renderMode == 4) {
            renderersFactory.setEnableDecoderFallback(true).forceDisableMediaCodecAsynchronousQueueing();
        }

        DefaultExtractorsFactory extractorsFactory = new DefaultExtractorsFactory();
        // Constant bitrate seeking lets streams without a seek index be seeked by estimating byte
        // offsets from the bitrate.
        extractorsFactory.setConstantBitrateSeekingEnabled(true);

        DefaultMediaSourceFactory mediaSourceFactory =
                new DefaultMediaSourceFactory(sourceFactory, extractorsFactory);

        DefaultTrackSelector trackSelector = new DefaultTrackSelector(appContext);
        // Tracks may be selected even when they exceed the reported renderer capabilities.
        trackSelector.setParameters(
                trackSelector.getParameters()
                        .buildUpon()
                        .setExceedRendererCapabilitiesIfNecessary(true)
                        .build());

        return new ExoPlayer.Builder(appContext)
                .setRenderersFactory(renderersFactory)
                .setTrackSelector(trackSelector)
                .setMediaSourceFactory(mediaSourceFactory)
                .build();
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

    public void prepare(MediaItemInfo info) {
        // Reset the first-ready flag.
        started = false;

        Logger.info(TAG, new ChunkString(128).append("prepare, name: ").append(name).burnAfterReading());
        // Resets the three counters; per-source transfer records are kept.
        bytesTransferred.set(0);
        renderedBytes.set(0);
        renderedDurationMs.set(0);

        prepareSource(info);
    }

    @Override
    public void play(MediaItemInfo info) {
        // After release the context is null, so play does nothing.
        if (context == null) {
            Logger.error(TAG, "play but context is null, name: " + name);
            return;
        }

        // Cellular assist is notified before the item is prepared; resume then starts playback and
        // the update loop.
        CellularAssist.onPlay(context);

        prepare(info);
        resume();
    }

    private void onFirstReady() {
    }

    @Override
    public void pause() {
        if (player != null) {
            // Playback pauses before the update loop stops and the stored speed is checked.
            player.setPlayWhenReady(false);
        }

        // The updating flag is only turned off when keepPlayingState is not set.
        stopPositionUpdates(!keepPlayingState);
        restoreSpeed();
    }


    @Override
    public void resume() {
        if (player != null) {
            // Sets playWhenReady before posting the first timeline update.
            player.setPlayWhenReady(true);
        }

        startPositionUpdates();
        restoreSpeed();
    }


    @Override
    public void setDucking(boolean ducking) {
        // Ducking sets 20% volume and undoing it sets full volume; any other volume set before is
        // not restored.
        setVolume(ducking ? 0.2f : 1.0f);
    }

    @Override
    public void setRepeatMode(RepeatMode repeatMode) {
        if (player == null) {
            return;
        }

        // Compared through getRepeatMode, so a request for OFF while the player is in
        // REPEAT_MODE_ALL is ignored.
        if (getRepeatMode() == repeatMode) {
            Logger.debug(TAG, "repeat mode do not need to changed, ignore, name: " + this.name);
            return;
        }

        int target = repeatMode == RepeatMode.REPEAT_MODE_ONE ?
                Player.REPEAT_MODE_ONE : Player.REPEAT_MODE_OFF;

        player.setRepeatMode(target);
    }

    @Override
    protected void bindSurface(Surface surface, IVideoView videoView) {
        // The old surface is cleared first, so a null or invalid surface leaves no video output;
        // the new view then gets the current size.
        player.clearVideoSurface();
        this.videoView = videoView;
        if (surface != null && surface.isValid()) {
            player.setVideoSurface(surface);
        }
        updateVideoSize();
    }

    public void setSpeed(float speed) {
        if (player == null) {
            return;
        }
        // Zero or negative speeds are rejected only when a player exists.
        if (speed <= 0) {
            throw new IllegalArgumentException("invalid speed: " + speed);
        }

        // The field is updated only when the speed differs from the player's current one, e.g. 1.5
        // while at 1.0 is applied and stored.
        if (getPlaybackSpeed() == speed) {
            Logger.info(TAG, "speed do not need to change, ignore, name: " + name);
            return;
        }

        this.speed = speed;
        PlaybackParameters playbackParameters = new PlaybackParameters(speed);
        player.setPlaybackParameters(playbackParameters);
    }

    public void setVolume(float volume) {
        Logger.debug(TAG, "volume " + volume + ", name: " + name);

        if (player != null) {
            player.setVolume(volume);
        }
    }

    @Override
    public boolean isPlaying() {
        // Ready but with playWhenReady off, or buffering, counts as not playing.
        return player != null
                && player.getPlaybackState() == Player.STATE_READY
                && player.getPlayWhenReady();

    }

    @Override
    public void release() {
        // Listeners are removed before the update loop stops so no callbacks restart it; the pause
        // then runs before the player is released.
        super.release();
        Logger.debug(TAG, "release player, name: " + name);

        player.removeListener(playerListener);
        stopPositionUpdates(true);
        handler.removeCallbacks(updateTask);

        if (statsEnabled) {
            player.removeAnalyticsListener(analyticsListener);
            cacheManager.setListener(null);
        }

        // 托管给蜂窝辅助管理器，释放时移除监听器即可
        try {
            NetworkTipManager.getInstance().removeListener(networkTipListener);
        } catch (Exception ignored) {
        }

        videoView = null;
        started = false;
        pause();
        player.release();
        if (statsEnabled) {
            // Remaining transfer records are flushed before the map is cleared.
            for (ExoMediaPlayer.TransferStats stats : transfers.values()) {
                onTransferStats(stats);
            }
            transfers.clear();
        }
        releaseCache();
        if (context != null) {
            // The context is non-null only on the first release, so each instance increments the
            // counter once; play refuses to run afterwards.
            CallCounter.increment();
        }
        context = null;
    }

    private void releaseCache() {
        if (cacheManager != null) {
            cacheManager.releaseCache();
        }
    }

    private void onPlayingChanged(boolean isActuallyPlaying) {
    }

    private void updateTimeline() {
        // An empty timeline leaves the last recorded values untouched.
        if (Objects.equals(player.getCurrentTimeline(), Timeline.EMPTY)) {
            Logger.error(TAG, "updateTimeline time line empty, name: " + name);
            return;
        }
        long pos = getPosition();
        long duration = getDuration();

        // Position is clamped to duration when both are positive, e.g. 10050 against 10000 becomes
        // 10000.
        if (pos > duration && pos > 0 && duration > 0) {
            pos = duration;
        }
        // Negative values, such as C.TIME_UNSET from an unknown duration, are not recorded.
        if (pos < 0 || duration < 0) {
            return;
        }

        if (pos == lastPositionMs && duration == lastDurationMs) {
            return;
        }

        lastPositionMs = pos;
        lastDurationMs = duration;
    }

    private void updateVideoSize() {
        if (videoView == null) {
            return;
        }
        // Idle or ended players have no frame to size, so the view keeps its last size.
        if (isIdle() || isEnded()) {
            return;
        }
        VideoSize videoSize = player.getVideoSize();
        int width = videoSize.width;
        int height = videoSize.height;
        float ratio = videoSize.pixelWidthHeightRatio;
        if (width > 0 && height > 0) {
            videoView.setVideoSize(width, height, ratio);
        }
    }

    /**
     * Timestamps are elapsedRealtime milliseconds; -1 marks no first byte or end seen yet.
     */
    private static final class TransferStats {
        final long startTime;
        final AtomicLong bytesRead = new AtomicLong(0L);
        volatile long lastTransferEnd = -1L;
        volatile long firstByteTime = -1L;
        final String uri;

        TransferStats(long startTime, String uri) {
            this.startTime = startTime;
            this.uri = uri;
        }

        void onBytesRead(long bytes, long timestamp) {
            // Only the first positive byte count sets the first-byte time.
            if (firstByteTime < 0) {
                firstByteTime = timestamp;
            }
            bytesRead.addAndGet(bytes);
        }

        void onTransferEnd(long timestamp) {
            lastTransferEnd = timestamp;
        }
    }

    private void reportRenderError(Throwable e) {
        Logger.exception(TAG, "render error", e);
        if (context != null) {
            CellularAssist.onRenderError(context);
        }
        // Clears the whole handler queue, including the update loop, without reporting a change to
        // the playing state.
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * Receives each flushed record, and null when onTransferStart replaces no earlier record.
     */
    private void onTransferStats(ExoMediaPlayer.TransferStats stats) {
    }
}
