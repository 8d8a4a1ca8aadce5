package oaid;

import android.content.Context;
import android.os.Looper;
import android.text.TextUtils;

import logging.Logger;
import rom.RomOaidProvider;

/**
 * OAID 工具类。
 *
 * <p>功能概述：封装 OAID 的获取与验证逻辑，提供统一访问入口。
 *
 */
public class OaidHelper {

    /**
     * OAID 缓存存储（用于在内存中复用上次获取到的值）。
     * <p>
     * - 使用场景：多次调用 getOaid 时减少重复 ROM 调用，提升性能。
     * - 线程安全：读写该字段以同步块保护（参见 getOaid）。
     */
    private static String cachedOaid = "";
    

    // ── 公共 API ──


    /**
     * 获取 OAID（同步方法，<strong>后台线程</strong>调用）。
     *
     * @param context 上下文，用于 ROM 接口调用
     * @return OAID 字符串，获取失败或在主线程调用时返回空字符串 {@code ""}
     */
    public static synchronized String getOaid(Context context) {
        // The class lock is held across the whole ROM call, so concurrent callers wait for the
        // first fetch and then reuse its result.
        try {
            // 主线程禁止阻塞式采集
            if (Looper.getMainLooper() == Looper.myLooper()) {
                // Returns without touching cachedOaid, so a later background call still performs
                // the fetch.
                Logger.info("OAIDHelper", "function can not be called on main thread");
                return "";
            }
            // 缓存复用：避免重复 ROM 调用（见 cachedOaid 注释）
            if (!TextUtils.isEmpty(cachedOaid)) {
                // Only non-empty values are reused; an empty result lets the next call retry the
                // ROM.
                return cachedOaid;
            }
            cachedOaid = readRomOaid(context);

            // 格式验证
            if (TextUtils.isEmpty(cachedOaid) || OaidValidator.isInvalid(cachedOaid)) {
                // An invalid value is reset to empty so it is never returned or reused.
                cachedOaid = "";
            }
            Logger.info("OAIDHelper", "OAID is " + cachedOaid);
            return cachedOaid;
        } catch (Throwable t) {
            Logger.error("OAIDHelper", "getOpenAdIdentifier error", t);
        }
        return "";
    }

    // ── ROM 获取 ──

    /**
     * 从 ROM OAID Provider 获取 OAID。
     *
     * @return OAID 字符串，出错时返回空字符串
     */
    private static String readRomOaid(Context context) {
        try {
            // Any throwable from provider lookup or the ROM call yields empty, which getOaid
            // treats as failure.
            OaidProvider romOAIDProvider = RomOaidProvider.getInstance(context);
            return romOAIDProvider.getRomOAID();
        } catch (Throwable throwable) {
            Logger.error("OAIDHelper", "getROMOAID error", throwable);
        }
        return "";
    }


}
