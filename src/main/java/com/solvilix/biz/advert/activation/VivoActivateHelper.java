/*
 * Reports a promoted app's conversion events to vivo: activation, register, payment and next-day
 * retention. Each public track method first checks canTrack. Except for payment, it then claims
 * the event through tryAcquireTrack, which consults a persisted boolean preference and an
 * in-process key set. uploadTrack then sends the request off the main thread. On success the
 * event's TrackAction writes the preference, and releaseTrack frees the in-process key whether the
 * request succeeded or failed. Activation also stores the local date, which trackRetention needs
 * before it will report anything.
 */
package com.solvilix.biz.advert.activation;

import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.Nullable;

import com.google.gson.JsonElement;
import com.solvilix.biz.advert.activation.api.ActivateApi;
import com.solvilix.biz.advert.activation.api.ActivateApiService;
import com.solvilix.biz.advert.activation.vivo.smartchannel.VivoSmartChannelHelper;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import logging.Logger;
import prefs.PreferenceStore;
import rx.Subscriber;
import rx.schedulers.Schedulers;

/**
 * vivo 推广追踪
 *
 * 激活、登录与次日留存追踪各按独立的 marker 持久化, 一次成功即永久记录。
 */
public class VivoActivateHelper {

    /** 一次性激活追踪: 任一次成功即永久记录 */
    static final String PREF_KEY_ACTIVATED = "pref_vivo_activated";
    /** 登录追踪: 任一次成功即永久记录 */
    static final String PREF_KEY_LOGIN_TRACKED = "pref_vivo_login_tracked";
    /** 次日留存追踪: 任一次成功即永久记录 */
    static final String PREF_KEY_RETENTION_TRACKED = "pref_vivo_retention_tracked";
    /** 激活成功日期 (yyyy-MM-dd), 用于判断次日留存时机 */
    static final String PREF_KEY_ACTIVATE_DATE = "pref_vivo_activate_date";

    /**
     * 进程内已发起追踪的 key 集合, 用于防止多线程并发场景下重复上报。
     */
    private final static Set<String> sTrackedKeys = new HashSet<>();

    /**
     * 各推广包的包名与 vivo srcId。
     */
    public enum AppInfo {
        WordsAppInfo("com.solvilix.sentence", "ds-202408123382"),
        ListenAppInfo("com.solvilix.listen", "ds-202408129807"),
        ReadAppInfo("com.solvilix.news", "ds-202408124441"),
        KaoYanAppInfo("com.solvilix.kaoyan", "ds-202407192066"),
        SpeakAppInfo("com.solvilix.speak", "ds-202608275181"),
        GoodsAppInfo("com.velrator.goods", "ds-202608276133"),
        ;

        private final String mPkgName;
        private final String mSrcId;

        AppInfo(String pkgName, String srcId) {
            mPkgName = pkgName;
            mSrcId = srcId;
        }

        public String getPkgName() {
            return mPkgName;
        }

        public String getSrcId() {
            return mSrcId;
        }
    }

    /**
     * 追踪激活。一次成功即永久记录。
     */
    public static void trackActivation(Context context, AppInfo appInfo, VivoSmartChannelHelper.Info info, @Nullable String oaid) {
        // canTrack runs before tryAcquireTrack, so a call that is skipped never holds the
        // in-process key.
        if (!canTrack(appInfo, info, oaid, "activate")) {
            return;
        }
        if (!tryAcquireTrack(context, PREF_KEY_ACTIVATED)) {
            Logger.info("VivoActivateHelper", "already activated");
            return;
        }

        uploadTrack(context, appInfo, info, oaid, "ACTIVATION", PREF_KEY_ACTIVATED, new TrackAction() {
            @Override
            public void run() {
                markTracked(context, PREF_KEY_ACTIVATED);
                // The activation date is saved only after a successful upload, so without a
                // successful activation trackRetention never reports.
                saveActivateDate(context);
            }
        });
    }

    /**
     * 追踪登录。一次成功即永久记录。
     */
    public static void trackLogin(Context context, AppInfo appInfo, VivoSmartChannelHelper.Info info, @Nullable String oaid) {
        if (!canTrack(appInfo, info, oaid, "login")) {
            return;
        }
        if (!tryAcquireTrack(context, PREF_KEY_LOGIN_TRACKED)) {
            Logger.info("VivoActivateHelper", "already login tracked");
            return;
        }

        uploadTrack(context, appInfo, info, oaid, "REGISTER", PREF_KEY_LOGIN_TRACKED, new TrackAction() {
            @Override
            public void run() {
                markTracked(context, PREF_KEY_LOGIN_TRACKED);
            }
        });
    }

    /**
     * 追踪支付。每次调用都单独上报, 不做去重。
     */
    public static void trackPayment(Context context, AppInfo appInfo, VivoSmartChannelHelper.Info info, @Nullable String oaid) {
        if (!canTrack(appInfo, info, oaid, "pay")) {
            return;
        }
        // With no pref key and no action, nothing is recorded and releaseTrack does nothing, so
        // every call uploads.
        uploadTrack(context, appInfo, info, oaid, "PAY", null, null);
    }

    /**
     * 追踪次日留存。仅在激活日的次日上报。
     * 一次成功 ({@link #PREF_KEY_RETENTION_TRACKED}) 即永久记录, 不再尝试。
     */
    public static void trackRetention(Context context, AppInfo appInfo, VivoSmartChannelHelper.Info info, @Nullable String oaid) {
        if (!canTrack(appInfo, info, oaid, "retention")) {
            return;
        }
        // The date check comes before tryAcquireTrack, so calls on any other day return without
        // taking the key.
        if (!isDayAfterActivation(context)) {
            return;
        }
        if (!tryAcquireTrack(context, PREF_KEY_RETENTION_TRACKED)) {
            return;
        }
        uploadTrack(context, appInfo, info, oaid, "RETENTION_1", PREF_KEY_RETENTION_TRACKED, new TrackAction() {
            @Override
            public void run() {
                markTracked(context, PREF_KEY_RETENTION_TRACKED);
            }
        });
    }

    /**
     * 若尚未持久化记录且当前没有在途请求, 则占用内存去重标记; 请求结束后由 {@link #releaseTrack} 释放。
     */
    private static boolean tryAcquireTrack(Context context, String prefKey) {
        synchronized (sTrackedKeys) {
            // Checking the preference and adding the key under one lock makes the test and the
            // claim atomic. The && skips the add once the preference is set, and add returns false
            // while another request already holds the key.
            return !isPrefSet(context, prefKey) && sTrackedKeys.add(prefKey);
        }
    }

    /**
     * 跳过追踪的前置条件校验: srcId 未配置、或既无 oaid 也无 INSTALL_REFERRER。
     */
    private static boolean canTrack(AppInfo appInfo, VivoSmartChannelHelper.Info info, @Nullable String oaid, String tag) {
        // An empty srcId stops every event type for that app, payment included.
        if (TextUtils.isEmpty(appInfo.getSrcId())) {
            Logger.info("VivoActivateHelper", "srcId not configured for " + appInfo.getPkgName() + ", skip " + tag + " track");
            return false;
        }
        // A null info counts as having no referrer, so oaid alone must then be non-empty.
        String referrer = info == null ? null : info.rawValue;
        if (TextUtils.isEmpty(oaid) && TextUtils.isEmpty(referrer)) {
            Logger.info("VivoActivateHelper", "attribution identifier missing, skip " + tag + " track");
            return false;
        }
        return true;
    }

    private static ActivateApi.VivoUploadBody buildUploadBody(
        AppInfo appInfo, VivoSmartChannelHelper.Info info, @Nullable String oaid,
        long cvTime, String cvType
    ) {
        ActivateApi.VivoRequestData item = new ActivateApi.VivoRequestData();
        String referrer = info == null ? null : info.rawValue;
        // Without a referrer, userIdType and installReferrer are left unset and only body.oaid
        // identifies the device.
        if (!TextUtils.isEmpty(referrer)) {
            item.userIdType = "INSTALL_REFERRER";
            item.installReferrer = referrer;
        }
        item.cvType = cvType;
        item.cvTime = cvTime;
        List<ActivateApi.VivoRequestData> dataList = new ArrayList<>();
        dataList.add(item);
        ActivateApi.VivoUploadBody body = new ActivateApi.VivoUploadBody();
        body.oaid = oaid;
        body.srcType = "APP";
        body.pkgName = appInfo.getPkgName();
        body.srcId = appInfo.getSrcId();
        body.dataList = dataList;
        return body;
    }

    private static void uploadTrack(
        final Context context, AppInfo appInfo, VivoSmartChannelHelper.Info info,
        @Nullable String oaid, final String cvType,
        final @Nullable String prefKey, final @Nullable TrackAction action
    ) {
        // 所有入口都已经过 canTrack 校验, 这里 oaid/referrer 至少有一个有效
        final long now = System.currentTimeMillis();

        ActivateApi.VivoUploadBody body = buildUploadBody(appInfo, info, oaid, now, cvType);
        ActivateApiService.getInstance(context)
            .trackVivoActivation(now, newRequestId(), body)
            .subscribeOn(Schedulers.io())
            .observeOn(Schedulers.io())
            .subscribe(new Subscriber<JsonElement>() {
                // Set by onNext. onNext already releases the key, so onCompleted releases it only
                // when the stream completed without any item.
                private boolean succeeded;

                @Override
                public void onCompleted() {
                    if (!succeeded) {
                        releaseTrack(prefKey);
                    }
                }

                @Override
                public void onError(Throwable e) {
                    // The key is released without marking the preference, so a later call may try
                    // again.
                    releaseTrack(prefKey);
                    Logger.info("VivoActivateHelper", "track " + cvType + " failed: " + e);
                }

                @Override
                public void onNext(JsonElement jsonElement) {
                    succeeded = true;
                    Logger.info("VivoActivateHelper", "track " + cvType + " success");
                    try {
                        if (action != null) {
                            action.run();
                        }
                    } finally {
                        // The finally releases the key even if the action throws. Because
                        // markTracked runs first, a caller that acquires afterwards sees the
                        // preference set and backs off.
                        releaseTrack(prefKey);
                    }
                }
            });
    }

    private static void releaseTrack(@Nullable String prefKey) {
        if (prefKey == null) {
            return;
        }
        synchronized (sTrackedKeys) {
            sTrackedKeys.remove(prefKey);
        }
    }

    /**
     * 每次调用都生成新的去掉 '-' 的 UUID, 最长 32 位。
     */
    private static String newRequestId() {
        // A random UUID string is 36 characters with four hyphens, so removing the hyphens leaves
        // 32 hex characters.
        String reqId = UUID.randomUUID().toString().replace("-", "");
        if (reqId.length() > 32) {
            reqId = reqId.substring(0, 32);
        }
        return reqId;
    }

    private interface TrackAction {
        void run();
    }

    private static boolean isPrefSet(Context context, String prefKey) {
        return PreferenceStore.getBoolean(context, prefKey, false);
    }

    static void markTracked(Context context, String prefKey) {
        markTrackedPref(context, prefKey);
    }

    private static void markTrackedPref(Context context, String prefKey) {
        PreferenceStore.putBoolean(context, prefKey, true);
    }

    private static void saveActivateDate(Context context) {
        // Formatted in the device's default time zone and locale, the same format that
        // isDayAfterActivation parses.
        String today = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date());
        PreferenceStore.putString(context, PREF_KEY_ACTIVATE_DATE, today);
    }

    /**
     * 当前日期是否恰好是激活日的次日,
     * 使得 RETENTION_1 只会在 D+1 那天上报。
     */
    private static boolean isDayAfterActivation(Context context) {
        String saved = PreferenceStore.getString(context, PREF_KEY_ACTIVATE_DATE, null);
        if (TextUtils.isEmpty(saved)) {
            return false;
        }
        try {
            DateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
            // Non-lenient parsing rejects out-of-range month or day values instead of rolling them
            // into another date.
            format.setLenient(false);
            Date parsed = format.parse(saved);
            if (parsed == null) {
                return false;
            }
            Calendar activate = Calendar.getInstance();
            activate.setTime(parsed);
            // Adding through Calendar rolls over the ends of months and years; for example, day
            // 365 of a 365-day year plus one is day 1 of the next year, which is why ERA, YEAR and
            // DAY_OF_YEAR are all compared.
            activate.add(Calendar.DATE, 1); // 激活日 +1 天

            Calendar today = Calendar.getInstance();
            return activate.get(Calendar.ERA) == today.get(Calendar.ERA)
                && activate.get(Calendar.YEAR) == today.get(Calendar.YEAR)
                && activate.get(Calendar.DAY_OF_YEAR) == today.get(Calendar.DAY_OF_YEAR);
        } catch (ParseException e) {
            // An unreadable stored date counts as not being the day after, so retention is not
            // reported.
            Logger.error("VivoActivateHelper", "failed to parse activate date: " + saved, e);
            return false;
        }
    }
}
