package app.activation;

import android.content.Context;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import prefs.PreferenceStore;

/**
 * 激活状态存储工具类，通过传入不同的 key 字符串来隔离各渠道状态。
 */
public class ActivationStore {

    /**
     * Nothing here ever removes an entry, so a key stays marked until the process ends. The set is
     * synchronized so concurrent markOnce calls share one result.
     */
    private static final Set<String> activatedKeys = Collections.synchronizedSet(new HashSet<>());

    /**
     * 标记某渠道已激活
     *
     * @param ctx 上下文
     * @param key 渠道专属的 SharedPreferences key
     */
    public static void markActivated(Context ctx, String key) {
        PreferenceStore.putBoolean(ctx, key, true);
    }

    /**
     * 进程内去重：首次返回 true，重复返回 false，不写 SP
     *
     * @param key 去重 key
     * @return 是否为进程内首次标记
     */
    public static boolean markOnce(String key) {
        return activatedKeys.add(key);
    }

    /**
     * 检查某渠道是否尚未激活
     *
     * @param ctx 上下文
     * @param key 渠道专属的 SharedPreferences key
     * @return {@code true} 表示尚未激活（可以继续激活），{@code false} 表示已激活
     */
    public static boolean isNotActivated(Context ctx, String key) {
        // A key that was never written reads as false, so a fresh install counts as not activated.
        return !PreferenceStore.getBoolean(ctx, key, false);
    }
}
