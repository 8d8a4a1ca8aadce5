package oaid;

import android.content.Context;

import androidx.annotation.Nullable;

import logging.Logger;
import startup.Initializer;

/**
 * OAID 初始化器。
 *
 * <p>使用方法：
 * <pre>
 * OaidInitializer.init(context, new OaidInitializer.OaidCallback() {
 *     {@literal @}Override
 *     public void onSuccess(String oaid) {
 *         // 获取成功
 *     }
 *     {@literal @}Override
 *     public void onFailure(@Nullable String oaid) {
 *         // 获取失败，oaid 为上次缓存值（可能为 null）
 *     }
 * });
 * </pre>
 */
public class OaidInitializer implements Initializer {

    /**
     * Override onSuccess/onFailure, or onResult alone to get either outcome's OAID (null when none).
     */
    public interface OaidCallback {
        default void onSuccess(String oaid) {
            onResult(oaid);
        }

        default void onFailure(@Nullable String oaid) {
            onResult(oaid);
        }

        default void onResult(@Nullable String oaid) {
        }
    }

    @Nullable
    private final OaidCallback mCallback;

    /**
     * As a boot step: collects the OAID once privacy is accepted and hands it to the callback.
     */
    public OaidInitializer(@Nullable OaidCallback callback) {
        mCallback = callback;
    }

    @Override
    public void initWhenPrivacyAccepted(Context context) {
        init(context, mCallback);
    }

    /**
     * Together with the synchronized init, this makes the once-only check hold across threads.
     */
    private static volatile boolean initialized = false;

    /**
     * Written by init from disk and by the worker thread on success, so it is volatile for getOaid
     * readers.
     */
    private static volatile String cachedOaid;


    /**
     * 初始化 SDK 并开始获取 OAID。
     * <ul>
     *   <li>缓存命中：以缓存值作为当前 OAID，并标记为存量用户</li>
     *   <li>后台获取：走 ROM 接口，完成后回调 {@link OaidCallback#onSuccess(String)} /
     *       {@link OaidCallback#onFailure(String)}</li>
     *   <li>重复调用：忽略</li>
     * </ul>
     *
     * <p><strong>主线程要求</strong>：后台获取线程在后台运行，不阻塞主线程。
     */
    public static synchronized void init(Context context,
                                         @Nullable OaidCallback callback) {
        // Only the first call counts; a later call with another callback never receives a result.
        if (initialized) {
            Logger.info("OAID", "initSDK already called, ignore");
            return;
        }
        initialized = true;

        Context appContext = context.getApplicationContext();
        OaidCache cache = new OaidCache(appContext);

        // Any stored value counts as a cache hit and marks the user as legacy before the
        // background fetch starts.
        String cachedOaid = cache.readCachedOaid();
        if (cachedOaid != null) {
            OaidInitializer.cachedOaid = cachedOaid;
            // 标记为存量用户，后续跳过上报
            OaidReporter.markAsLegacyUser(appContext);
        }
        // 后台获取；缓存命中后仍走此流程
        new Thread(() -> runInit(appContext, cache, callback),
                "oaid-init-thread").start();
    }

    /**
     * 后台执行初始化流程。
     */
    private static void runInit(Context appContext,
                                OaidCache cache,
                                @Nullable OaidCallback callback) {
        fetchAndNotify(appContext, cache, callback);
    }

    /**
     * 获取 OAID，通过回调通知调用方并上报结果。
     */
    private static void fetchAndNotify(Context appContext,
                                       OaidCache cache,
                                       @Nullable OaidCallback callback) {
        // vaid and aaid are never assigned here, so the cache stores empty strings for them.
        String err = "";
        String oaid = "";
        String vaid = "";
        String aaid = "";
        try {
            oaid = OaidHelper.getOaid(appContext);
        } catch (Throwable e) {
            Logger.error("OAID", "OAIDHelper exception", e);
            err = e.getClass().getSimpleName() + ":" + e.getMessage();
        }

        // Empty means failure; OaidHelper already turns errors, main-thread calls and invalid
        // values into empty.
        boolean success = !oaid.isEmpty();

        if (success) {
            cachedOaid = oaid;
            cache.saveToCache(oaid, vaid, aaid);
        }

        if (callback != null) {
            if (success) {
                callback.onSuccess(oaid);
            } else {
                // On failure the caller gets the value read from disk in init, or null when there
                // was none.
                callback.onFailure(cachedOaid);
            }
        }

        // 上报与持久化
        OaidReporter.reportOaid(appContext, oaid, err);
    }

    /**
     * 获取缓存中的 OAID。
     *
     * @return 缓存的 OAID，未初始化或无可用值时返回 {@code null}
     */
    @Nullable
    public static String getOaid() {
        // May be read before the worker finishes; it then holds only the disk value or null.
        return cachedOaid;
    }

}
