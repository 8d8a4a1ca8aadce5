/*
 * Reads install attribution that AppGallery exposes through a content provider, caches it in
 * preferences as JSON, and reports it once as a tracking event. loadSmartChannelInfo tries the
 * preference cache first, then queries the provider and turns the first row into an Info. The
 * row's trackId column is itself a JSON object that carries channel, task and callback fields.
 * trackSmartChannel sends the event and then sets a preference flag, so later calls do nothing.
 * The two preference keys are the only state shared between calls.
 */
package com.solvilix.biz.advert.activation.hw.smartchannel;

import static androidx.annotation.RestrictTo.Scope.LIBRARY;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import androidx.annotation.Keep;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import app.activation.AppNames;

import logging.Logger;

import com.google.gson.Gson;

import tracking.EventTracker;

import org.json.JSONException;
import org.json.JSONObject;

import rx.functions.Func1;

import rx.Observable;
import rx.schedulers.Schedulers;

import prefs.PreferenceStore;

@RestrictTo(LIBRARY)
public class HuaweiSmartChannelHelper {
    /**
     * Holds the Gson JSON of the last Info read from the provider.
     */
    private static final String PREF_HW_CACHED_SMART_CHANNEL = "PREF_HW_CACHED_SMART_CHANNEL";
    /**
     * Set to true once the event has been sent, and checked before each send.
     */
    private static final String PREF_HW_SMART_CHANNEL_SA_ACTIVATED = "PREF_HW_SMART_CHANNEL_SA_ACTIVATED";

    private static final String TAG = "HWSmartChannel";

    /**
     * Emits the cached info if present, otherwise the AppGallery query result, which may be null.
     * The work runs on Schedulers.io().
     */
    public static Observable<Info> loadSmartChannelInfo(final Context context) {
        return Observable.just(context)
                .flatMap(new Func1<Context, Observable<Info>>() {
                    @Override
                    public Observable<Info> call(Context context) {
                        // A cache hit is returned as it is, so the provider is not queried again
                        // once a value has been stored.
                        Info info = readCachedInfo(context);
                        if (info != null) {
                            return Observable.just(info);
                        }

                        info = queryAppGalleryInfo(context, context.getPackageName());
                        if (info != null) {
                            cacheInfo(context, info);
                        }

                        // When the query gives nothing, subscribers receive a null item rather
                        // than an empty completion.
                        return Observable.just(info);
                    }
                })
                .subscribeOn(Schedulers.io());
    }

    @Nullable
    private static Info queryAppGalleryInfo(Context context, String packageName) {
        Cursor cursor = null;
        try {
            Uri uri = Uri.parse("content://com.huawei.appmarket.commondata/item/5");
            // The package name goes in as a selection argument, so the provider picks the row for
            // this app.
            String[] selectionArgs = new String[]{packageName};
            cursor = context.getContentResolver().query(uri, null, null, selectionArgs, null);
            if (cursor != null) {
                // The return value is ignored; on an empty cursor the column reads in
                // parseCursorInfo throw, and the catch below turns that into null.
                cursor.moveToFirst();
                Logger.info(TAG, "packageName=" + packageName);
                int columnCount = cursor.getColumnCount();
                // parseCursorInfo reads columns 1 to 4, so at least five columns are needed; with
                // fewer, the result is logged as unsupported and null is returned.
                if (columnCount <= 4) {
                    Logger.error(TAG, "AppGallery not support");
                    return null;
                }
                return parseCursorInfo(cursor);
            }
        } catch (Exception e) {
            Logger.error(TAG, "query error", e);
        } finally {
            // Runs on every path, including the early returns, so the cursor is always closed.
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    private static boolean isSaActivated(Context ctx) {
        return PreferenceStore.getBoolean(ctx, PREF_HW_SMART_CHANNEL_SA_ACTIVATED, false);
    }

    /**
     * Gson maps these fields by name, both to and from the cache, so renaming one makes its value
     * in older cached JSON read back as null.
     */
    @Keep
    public static class Info {
        public String channel;
        public String taskId;
        public String trackId;
        public String callback;
        public String enterAgTime;
        public String installedFinishTime;
        public String startDownloadTime;
        public String subTaskId;
        public String rtaId;
    }

    private static Info readCachedInfo(Context ctx) {
        try {
            String rawJsonData = PreferenceStore.getString(ctx, PREF_HW_CACHED_SMART_CHANNEL, null);
            // An empty or missing cache, or JSON that fails to parse below, yields null, and the
            // loader then queries the provider.
            if (TextUtils.isEmpty(rawJsonData)) {
                return null;
            }
            return new Gson().fromJson(rawJsonData, Info.class);
        } catch (Exception e) {
            Logger.error(TAG, e.getMessage(), e);
        }
        return null;
    }

    /**
     * Column 0 is not read; the raw trackId string is kept even if it turns out not to be JSON.
     */
    private static Info parseCursorInfo(Cursor c) {
        String enterAgTime = c.getString(1);
        String installedFinishTime = c.getString(2);
        String startDownloadTime = c.getString(3);
        String trackId = c.getString(4);

        Logger.info(TAG, "enter AppGallery time: " + enterAgTime);
        Logger.info(TAG, "installed finish time: " + installedFinishTime);
        Logger.info(TAG, "start download time: " + startDownloadTime);
        Logger.info(TAG, "track id: " + trackId);

        Info info = new Info();
        info.enterAgTime = enterAgTime;
        info.installedFinishTime = installedFinishTime;
        info.startDownloadTime = startDownloadTime;
        info.trackId = trackId;

        if (!TextUtils.isEmpty(trackId)) {
            try {
                // Keys are case sensitive ("taskid" in lower case, "RTAID" in upper case); for
                // example {"channel":"a","taskid":7} gives channel "a" and taskId "7", and the
                // other fields stay null.
                JSONObject jsonObject = new JSONObject(trackId);

                if (jsonObject.has("channel")) {
                    info.channel = jsonObject.getString("channel");
                }
                if (jsonObject.has("taskid")) {
                    info.taskId = jsonObject.getString("taskid");
                }
                if (jsonObject.has("callback")) {
                    info.callback = jsonObject.getString("callback");
                }
                if (jsonObject.has("subTaskId")) {
                    info.subTaskId = jsonObject.getString("subTaskId");
                }
                if (jsonObject.has("RTAID")) {
                    info.rtaId = jsonObject.getString("RTAID");
                }
                Logger.info(TAG, "channel: " + info.channel);
                Logger.info(TAG, "callback: " + info.callback);
                Logger.info(TAG, "taskId: " + info.taskId);
                Logger.info(TAG, "subTaskId: " + info.subTaskId);
                Logger.info(TAG, "rtaId: " + info.rtaId);
            } catch (JSONException e) {
                // On a parse failure the times and the raw trackId are still returned.
                Logger.error(TAG, "parse data error", e);
            }
        } else {
            Logger.info(TAG, "track id is empty");
        }
        return info;
    }

    private static void cacheInfo(Context context, Info info) {
        if (info == null) {
            Logger.warn(TAG, "info is null, skip save");
            return;
        }
        try {
            String rawJsonData = new Gson().toJson(info);
            PreferenceStore.putString(context, PREF_HW_CACHED_SMART_CHANNEL, rawJsonData);
        } catch (Exception e) {
            Logger.error(TAG, e.getMessage(), e);
        }
    }

    private static void markSaActivated(Context ctx) {
        PreferenceStore.putBoolean(ctx, PREF_HW_SMART_CHANNEL_SA_ACTIVATED, true);
    }

    public static void trackSmartChannel(Context ctx, Info info) {
        // A null info, or a flag that is already set, sends nothing.
        if (info == null) {
            Logger.warn(TAG, "info is null, skip track");
            return;
        }
        if (isSaActivated(ctx)) {
            Logger.info(TAG, "smart channel already activated, skip track");
            return;
        }

        EventTracker.getInstance()
                .event("wordsapp_AppInstallFromHuaweiAD")
                .put("huawei_tasdkid_ad", info.taskId)
                .put("huawei_sub_taskId", TextUtils.isEmpty(info.subTaskId) ? "" : info.subTaskId)
                .put("app_name", AppNames.toDisplayName(ctx.getPackageName()))
                .put("huawei_channel_ad", info.channel)
                .send();

        Logger.info(TAG, "track smart channel activated");

        // The flag is set only after send() returns, so the event is sent at most once per stored
        // preference state.
        markSaActivated(ctx);
    }
}
