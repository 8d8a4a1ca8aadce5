/*
 * Reads A/B test groups through AbTestClient to switch cellular features on or off. Two experiment
 * ids are chosen per app from its package name, one by getAbId and one by getSBClientAbId. Two
 * more ids, TRACK_AB_ID and TRACKING_AB_ID, are the same for every package. Each is* method asks
 * for a group with an "off" default and returns true only on an exact match with the "on" label.
 * updateAb resets the same four ids that the is* methods read.
 */
package com.solvilix.base.http.cellular;

import android.content.Context;

import androidx.annotation.Nullable;

import abtest.AbTestClient;

/**
 * 移动网络优化工具类
 * 提供A/B测试状态检查
 */
public class MobileNetworkOptUtil {

    // A/B测试组

    private static final String AB_GROUP_NEW = "new";
    /**
     * Passed as the default group, so when AbTestClient falls back to the default, the comparison
     * is "old" against "new" and gives false.
     */
    private static final String AB_GROUP_OLD = "old";

    // 埋点A/B测试

    private static final String TRACKING_AB_ID = "bbtjdg";

    /**
     * The tracking experiment read by isTrack uses its own labels. The default is "not_track", and
     * only "track" counts as on.
     */
    private static final String TRACK_GROUP_TRACK = "track";
    private static final String TRACK_GROUP_NOT_TRACK = "not_track";

    /**
     * Each supported app has a pair of ids. The main id comes from getAbId and the SB-client id
     * comes from getSBClientAbId.
     */
    private static final String LISTEN_AB_ID = "oagai";

    private static final String LISTEN_SB_CLIENT_AB_ID = "bultga";

    private static final String KAOYAN_AB_ID = "btlrtz";

    private static final String KAOYAN_SB_CLIENT_AB_ID = "qpxia";

    
    private static final String SCHOOL_AB_ID = "cmodu";

    
    private static final String SCHOOL_SB_CLIENT_AB_ID = "ehiqe";

    
    private static final String CODETIME_AB_ID = "baeeia";

    private static final String CODETIME_SB_CLIENT_AB_ID = "mdvol";

    
    private static final String WORDS_AB_ID = "rgtmp";

    private static final String WORDS_SB_CLIENT_AB_ID = "htwux";

    
    /**
     * Shared by every package. It is read by isTrack and is always reset by updateAb, even for
     * packages that have no per-app ids.
     */
    private static final String TRACK_AB_ID = "noeze";

    
    private static final String NEWS_AB_ID = "gtnxc";

    private static final String NEWS_SB_CLIENT_AB_ID = "paiyu";

    /**
     * Maps the package name to the app's main experiment id. For example, "com.solvilix.news"
     * yields NEWS_AB_ID. Any unlisted package gives null, which isNew treats as off and updateAb
     * skips.
     */
    @Nullable
    private static String getAbId(Context context) {
        String packageName = context.getPackageName();

        if ("com.solvilix.sentence".equals(packageName)) {
            return WORDS_AB_ID;
        } else if ("com.solvilix.news".equals(packageName)) {
            return NEWS_AB_ID;
        } else if ("com.solvilix.listen".equals(packageName)) {
            return LISTEN_AB_ID;
        } else if ("com.solvilix.kaoyan".equals(packageName)) {
            return KAOYAN_AB_ID;
        } else if ("com.solvilix.school".equals(packageName)) {
            return SCHOOL_AB_ID;
        } else if ("com.codetime".equals(packageName)) {
            return CODETIME_AB_ID;
        } else {
            return null;
        }
    }

    /**
     * Checks the same packages in the same order as getAbId, so a package has either both per-app
     * ids or neither.
     */
    @Nullable
    private static String getSBClientAbId(Context context) {
        String packageName = context.getPackageName();

        if ("com.solvilix.sentence".equals(packageName)) {
            return WORDS_SB_CLIENT_AB_ID;
        } else if ("com.solvilix.news".equals(packageName)) {
            return NEWS_SB_CLIENT_AB_ID;
        } else if ("com.solvilix.listen".equals(packageName)) {
            return LISTEN_SB_CLIENT_AB_ID;
        } else if ("com.solvilix.kaoyan".equals(packageName)) {
            return KAOYAN_SB_CLIENT_AB_ID;
        } else if ("com.solvilix.school".equals(packageName)) {
            return SCHOOL_SB_CLIENT_AB_ID;
        } else if ("com.codetime".equals(packageName)) {
            return CODETIME_SB_CLIENT_AB_ID;
        } else {
            return null;
        }
    }

    /**
     * 检查当前应用是否在"new"组
     *
     * @param context Android上下文
     * @return true 如果在"new"组
     */
    public static boolean isNew(Context context) {
        String abId = getAbId(context);

        if (abId == null) {
            return false;
        }

        // True only when the group string is exactly "new". Any other group, including the "old"
        // default, gives false.
        return AbTestClient.getGroup(context, abId, AB_GROUP_OLD).equals(AB_GROUP_NEW);
    }

    /**
     * 检查SB客户端abId是否在"new"组
     *
     * @param context Android上下文
     * @return true 如果在"new"组
     */
    public static boolean isSBClientNew(Context context) {
        String sbClientAbId = getSBClientAbId(context);

        if (sbClientAbId == null) {
            return false;
        }

        return AbTestClient.getGroup(context, sbClientAbId, AB_GROUP_OLD).equals(AB_GROUP_NEW);
    }

    /**
     * 检查当前用户是否在埋点"track"组
     *
     * @param context Android上下文
     * @return true 如果在"track"组
     */
    public static boolean isTrack(Context context) {

        // Unlike isNew, this does not depend on the package: every app reads the same experiment
        // id.
        return AbTestClient.getGroup(context, TRACK_AB_ID, TRACK_GROUP_NOT_TRACK).equals(TRACK_GROUP_TRACK);
    }

    /**
     * 检查当前用户是否启用蜂窝网络埋点数据收集
     *
     * @param context Android上下文
     * @return 如果在"new"组则返回true，否则返回false
     */
    public static boolean isTrackingEnabled(Context context) {

        // Used by CellularNetworkTracker.shouldTrack to gate event sending. It follows the same
        // new/old convention as isNew but with one fixed id for every package.
        return AbTestClient.getGroup(context, TRACKING_AB_ID, AB_GROUP_OLD).equals(AB_GROUP_NEW);
    }

    /**
     * 强制刷新当前应用的A/B测试数据
     * 核心方法: AbTestClient.reset(Context context, String experimentId)
     *
     * @param context Android上下文
     */
    public static void updateAb(Context context) {
        // The per-app ids are reset only for listed packages. The two shared ids below are reset
        // on every call.
        String abId = getAbId(context);
        if (abId != null) {
            AbTestClient.reset(context, abId);
        }

        // 清除埋点a/b测试
        AbTestClient.reset(context, TRACK_AB_ID);

        String sbClientAbId = getSBClientAbId(context);
        if (sbClientAbId != null) {
            AbTestClient.reset(context, sbClientAbId);
        }

        // 重置蜂窝网络埋点abId
        AbTestClient.reset(context, TRACKING_AB_ID);

    }
}
