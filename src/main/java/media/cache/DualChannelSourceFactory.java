/*
 * Media3 DataSource factory that builds a DualChannelDataSource for each request. Each one sits
 * over an OkHttp-backed upstream that may read through an attached cache. The constructor builds
 * one OkHttp client and the factory chain of OkHttp, default and cache factories. setCache and
 * releaseCache swap the cache in that chain, and releaseCache hands the detached cache to a shared
 * background thread to release it. setPlayer reaches the stored player and the most recently
 * created source, while setListener passes the listener to the HTTP and default factories.
 */
package media.cache;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.media3.common.Player;
import androidx.media3.common.util.UnstableApi;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DefaultDataSource;
import androidx.media3.datasource.TransferListener;
import androidx.media3.datasource.cache.Cache;
import androidx.media3.datasource.cache.CacheDataSink;
import androidx.media3.datasource.cache.CacheDataSource;
import androidx.media3.datasource.okhttp.OkHttpDataSource;

import com.solvilix.base.http.cellular.NetworkOptimizationHelper;
import com.solvilix.tools.media.network.DualChannelDataSource;
import com.solvilix.tools.media.upstream.LenientExpiredTrustManager;

import java.util.concurrent.TimeUnit;

import http.HttpClientProvider;

import okhttp3.OkHttpClient;

import logging.Logger;

@RequiresApi
@UnstableApi
public class DualChannelSourceFactory implements DataSource.Factory{

    private static final String TAG = "DualChannelSourceFactory";

    private final Context context;

    private final Handler callbackHandler;
    private final CacheDataSource.Factory cacheFactory;

    private final DefaultDataSource.Factory defaultFactory;

    private final OkHttpDataSource.Factory httpDataSourceFactory;
    private final OkHttpClient httpClient;

    private Player player;

    @Nullable
    private volatile TransferListener listener;

    private DualChannelDataSource dualChannelSource;

    /**
     * One release thread and handler serve all instances. getReleaseHandler creates them lazily,
     * and no code here stops the thread.
     */
    private static volatile HandlerThread releaseThread;
    private static volatile Handler releaseHandler;


    public DualChannelSourceFactory(Context context, Handler callbackHandler, boolean enableHttpsFallback) {
        this.context = context.getApplicationContext();
        this.callbackHandler = callbackHandler;
        // Connect and read timeouts are 5 s with cellular assist on and 10 s otherwise; the write
        // timeout is always 30 s.
        final int connectTimeoutSeconds = NetworkOptimizationHelper.isCellularAssistEnabled() ? 5 : 10;
        OkHttpClient.Builder baseOkhttpBuilder = HttpClientProvider.INSTANCE.getClient(this.context).newBuilder()
                .connectTimeout(connectTimeoutSeconds, TimeUnit.SECONDS)
                .readTimeout(connectTimeoutSeconds, TimeUnit.SECONDS)
                .writeTimeout(30, TimeUnit.SECONDS);
        // If building the alternate socket factory throws, the error is logged and the client
        // keeps the base client's socket settings.
        if (enableHttpsFallback) {
            try {
                LenientExpiredTrustManager senHttpsTrustManager = new LenientExpiredTrustManager();
                baseOkhttpBuilder.sslSocketFactory(LenientExpiredTrustManager.createSocketFactory(senHttpsTrustManager), senHttpsTrustManager);
            } catch (Exception e) {
                Log.e("DCDSF", "error when create https fallback", e);
            }
        }
        httpClient = baseOkhttpBuilder.build();
        httpDataSourceFactory = new OkHttpDataSource.Factory(httpClient);
        defaultFactory = new DefaultDataSource.Factory(this.context, httpDataSourceFactory);
        // Starts with no cache write sink, so nothing is written to a cache until setCache
        // installs one. FLAG_IGNORE_CACHE_ON_ERROR bypasses the cache after a cache error.
        this.cacheFactory = new CacheDataSource.Factory().setUpstreamDataSourceFactory(defaultFactory).setCacheWriteDataSinkFactory(null).setFlags(CacheDataSource.FLAG_IGNORE_CACHE_ON_ERROR);
    }

    /**
     * Synchronized so that concurrent first calls start only one thread and create only one
     * handler.
     */
    private static synchronized Handler getReleaseHandler() {
        if (releaseHandler != null) {
            return releaseHandler;
        }
        if (releaseThread == null) {
            releaseThread = new HandlerThread("ReleaseCacheWorkerThread");
            releaseThread.start();
        }
        releaseHandler = new CacheReleaseHandler(releaseThread.getLooper());
        return releaseHandler;
    }

    @Override
    public DataSource createDataSource() {
        // Chooses the upstream on each call from whether a cache is attached right now, so a cache
        // set or released later applies only to sources created afterwards.
        Cache cache = cacheFactory.getCache();
        DataSource upstreamSource;
        if (cache != null) {
            Logger.debug(TAG, "Creating DualChannelDataSource with cache.");
            upstreamSource = cacheFactory.createDataSource();
        } else {
            Logger.debug(TAG, "Creating DualChannelDataSource without cache.");
            upstreamSource = defaultFactory.createDataSource();
        }
        // Each call replaces the remembered source, so only the latest source receives later
        // setPlayer calls.
        dualChannelSource = new DualChannelDataSource(context, callbackHandler, upstreamSource, httpClient, cache);
        dualChannelSource.setPlayer(player);
        return dualChannelSource;
    }

    /**
     * Detaches the cache first so new sources stop using it, then releases it away from the
     * calling thread. With no cache attached, it does nothing.
     */
    public void releaseCache() {
        Cache cache = cacheFactory.getCache();
        if (cache == null) {
            return;
        }
        cacheFactory.setCache(null);
        //让另外一个线程处理release
        Handler handler = getReleaseHandler();
        Message msg = Message.obtain(handler);
        msg.obj = cache;
        handler.sendMessage(msg);
    }

    public synchronized void setCache(Cache cache) {
        cacheFactory.setCache(cache);
        if (cache != null) {
            // Writes go to the same cache in fragments of 5242880 bytes, which is 5 MiB.
            cacheFactory.setCacheWriteDataSinkFactory(new CacheDataSink.Factory().setCache(cache).setFragmentSize(5242880L));
        } else {
            cacheFactory.setCacheWriteDataSinkFactory(null);
        }
    }

    /**
     * Stored so that sources created later also get the player.
     */
    public void setPlayer(Player player){
        this.player = player;
        DualChannelDataSource source = dualChannelSource;
        if (source != null) {
            source.setPlayer(player);
        }
    }

    /**
     * Applied to both factories, so sources created after this call report transfers to the
     * listener; passing null detaches it.
     */
    public synchronized void setListener(@Nullable TransferListener listener) {
        this.listener = listener;
        httpDataSourceFactory.setTransferListener(listener);
        defaultFactory.setTransferListener(listener);
    }

    /**
     * Runs on the release thread. A message whose obj is not a Cache is logged and ignored. Errors
     * from release are logged rather than thrown, so the thread keeps handling later messages.
     */
    private static class CacheReleaseHandler extends Handler {

        public CacheReleaseHandler(@NonNull Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(@NonNull Message msg) {
            final Object o = msg.obj;
            if (!(o instanceof Cache)) {
                Logger.error(TAG, "current obj isn't cache");
                return;
            }
            Cache cache = (Cache) o;
            try {
                Logger.info(TAG, "release cache: " + cache);
                cache.release();
            } catch (Throwable e) {
                Logger.error(TAG, e);
            }
        }
    }

}
