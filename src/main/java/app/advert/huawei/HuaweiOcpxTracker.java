/*
 * Reports conversion events (activation, next-day retention, registration and payment) to a remote
 * tracking service. Each event is an RxJava request built by createTrackRequest with its own
 * action type code. The once-only events are guarded by boolean flags in PreferenceStore. A flag
 * is set only after a response arrives, so a failed request is sent again on the next call. A
 * successful activation also stores today's local date, and the second-day event goes out only
 * when today is exactly the next calendar day after it. So trackActivateSecondDay depends on an
 * earlier successful trackActivate. Requests run on the io scheduler, and their results are only
 * logged.
 */
package app.advert.huawei;

import android.content.Context;

import androidx.annotation.RestrictTo;

import com.google.gson.JsonElement;
import com.solvilix.biz.advert.activation.api.ActivateApi;
import com.solvilix.biz.advert.activation.api.ActivateApiService;

import logging.Logger;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import rx.Observable;
import rx.Subscriber;
import rx.schedulers.Schedulers;

import prefs.PreferenceStore;

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
public class HuaweiOcpxTracker {

    private static final String TAG = "HuaweiOcpxHelper";

    /**
     * Holds the local yyyy-MM-dd date of the first successful activation report. It is written by
     * saveActivateDate and read by isActivatedYesterday, and it is absent until activation
     * succeeds.
     */
    private static final String PREF_HW_ACTIVATE_ACTIVATE_DATE = "pref_hw_ocpx_activate_date";
    /**
     * Each once-only flag reads false until the matching report's onNext runs. After that, the
     * guarded track method returns early on every later call.
     */
    private static final String PREF_HW_OCPX_ACTIVATE_TRACKED = "pref_hw_ocpx_activate_tracked";
    private static final String PREF_HW_OCPX_ACTIVATE_SECOND_DAY_TRACKED =
            "pref_hw_ocpx_activate_second_day_tracked";
    private static final String PREF_HW_OCPX_REGISTER_TRACKED = "pref_hw_ocpx_register_tracked";

    /**
     * Used by the subscribers to write true under the given key. Any key passed here becomes a
     * flag that isTracked can read.
     */
    static void markTracked(Context context, String prefKey) {
        setFlag(context, prefKey);
    }

    /**
     * Adds one calendar day to the stored date and compares year, month and day with today.
     * Calendar.add rolls over month and year ends, so a date on the last day of a month matches
     * the first of the next month. Two or more days later the result is false, so if the next day
     * is missed the retention event is never sent.
     */
    private static boolean isActivatedYesterday(Context context) {
        String activateDate =
                PreferenceStore.getString(context, PREF_HW_ACTIVATE_ACTIVATE_DATE, null);
        // A missing or empty value means activation was never reported successfully on this
        // install.
        if (activateDate == null || activateDate.isEmpty()) {
            return false;
        }
        try {
            // Uses the same pattern and locale as saveActivateDate. The parsed Date is midnight of
            // that day in the default time zone.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
            Date date = sdf.parse(activateDate);
            if (date == null) {
                return false;
            }
            Calendar activateCal = Calendar.getInstance();
            activateCal.setTime(date);

            // today carries the current time of day, but only year, month and day are compared, so
            // the hour does not matter.
            Calendar today = Calendar.getInstance();
            activateCal.add(Calendar.DATE, 1); // activateCal is now the next day

            return today.get(Calendar.YEAR) == activateCal.get(Calendar.YEAR)
                    && today.get(Calendar.MONTH) == activateCal.get(Calendar.MONTH)
                    && today.get(Calendar.DAY_OF_MONTH) == activateCal.get(Calendar.DAY_OF_MONTH);
        } catch (ParseException e) {
            // An unparsable stored value is logged and treated as "not activated yesterday".
            Logger.error(TAG, "Failed to parse activate date: " + activateDate, e);
            return false;
        }
    }

    /**
     * An absent key reads as false, so a fresh install sends every once-only event.
     */
    private static boolean isTracked(Context context, String prefKey) {
        return PreferenceStore.getBoolean(context, prefKey, false);
    }

    /**
     * Called only from trackActivate's success path, so the stored date is the day the activation
     * report was acknowledged.
     */
    private static void saveActivateDate(Context context) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        String dateStr = sdf.format(new Date());
        PreferenceStore.putString(context, PREF_HW_ACTIVATE_ACTIVATE_DATE, dateStr);
    }

    private static void setFlag(Context context, String prefKey) {
        PreferenceStore.putBoolean(context, prefKey, true);
    }

    /**
     * 激活跟踪（仅上报一次）
     *
     * <p>回调类型 1
     */
    public static void trackActivate(
            Context context, long actionTime, String callBack, String deviceId) {
        // The flag is written only when a response arrives, so calls made before then are not
        // filtered by this check.
        if (isTracked(context, PREF_HW_OCPX_ACTIVATE_TRACKED)) {
            Logger.info(TAG, "trackActivate already tracked");
            return;
        }
        // Subscribing and observing on io keeps the network call, the callbacks and the preference
        // writes off the caller's thread.
        createTrackRequest(context, actionTime, callBack, deviceId, String.valueOf(1))
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .subscribe(
                        new Subscriber<JsonElement>() {
                            @Override
                            public void onCompleted() {}

                            @Override
                            public void onError(Throwable e) {
                                // A failure leaves the flag and date unset, so the next
                                // trackActivate call sends the report again.
                                Logger.error(TAG, e.getMessage(), e);
                            }

                            @Override
                            public void onNext(JsonElement jsonElement) {
                                Logger.info(TAG, "trackActivate success");
                                // Both writes are needed for trackActivateSecondDay to pass its
                                // two checks later.
                                markTracked(context, PREF_HW_OCPX_ACTIVATE_TRACKED);
                                saveActivateDate(context);
                            }
                        });
    }

    /**
     * 次留跟踪（仅上报一次）
     *
     * <p>回调类型 3，仅在激活次日上报
     */
    public static void trackActivateSecondDay(
            Context context, long actionTime, String callBack, String deviceId) {
        if (isTracked(context, PREF_HW_OCPX_ACTIVATE_SECOND_DAY_TRACKED)) {
            Logger.info(TAG, "trackActivateSecondDay already tracked");
            return;
        }
        // Also returns early, without logging, when no activation date is stored, or when today is
        // not the day after it.
        if (!isActivatedYesterday(context)) {
            return;
        }
        createTrackRequest(context, actionTime, callBack, deviceId, String.valueOf(3))
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .subscribe(
                        new Subscriber<JsonElement>() {
                            @Override
                            public void onCompleted() {}

                            @Override
                            public void onError(Throwable e) {
                                Logger.error(TAG, e.getMessage(), e);
                            }

                            @Override
                            public void onNext(JsonElement jsonElement) {
                                Logger.info(TAG, "trackActivateSecondDay success");
                                // Written only on success, so a failed retention report can be
                                // retried later that same day.
                                markTracked(context, PREF_HW_OCPX_ACTIVATE_SECOND_DAY_TRACKED);
                            }
                        });
    }

    /**
     * 支付跟踪（支持重复调用）
     *
     * <p>回调类型 4
     */
    public static void trackPay(
            Context context, long actionTime, String callBack, String deviceId) {
        // There is no flag check, so each call sends a new request.
        createTrackRequest(context, actionTime, callBack, deviceId, String.valueOf(4))
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .subscribe(
                        new Subscriber<JsonElement>() {
                            @Override
                            public void onCompleted() {}

                            @Override
                            public void onError(Throwable e) {
                                Logger.error(TAG, e.getMessage(), e);
                            }

                            @Override
                            public void onNext(JsonElement jsonElement) {
                                Logger.info(TAG, "trackPay success");
                            }
                        });
    }

    /**
     * 注册跟踪（仅上报一次）
     *
     * <p>回调类型 7
     */
    public static void trackRegister(
            Context context, long actionTime, String callBack, String deviceId) {
        // Same pattern as trackActivate: the flag is checked here and set only in onNext.
        if (isTracked(context, PREF_HW_OCPX_REGISTER_TRACKED)) {
            Logger.info(TAG, "trackRegister already tracked");
            return;
        }
        createTrackRequest(context, actionTime, callBack, deviceId, String.valueOf(7))
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .subscribe(
                        new Subscriber<JsonElement>() {
                            @Override
                            public void onCompleted() {}

                            @Override
                            public void onError(Throwable e) {
                                Logger.error(TAG, e.getMessage(), e);
                            }

                            @Override
                            public void onNext(JsonElement jsonElement) {
                                Logger.info(TAG, "trackRegister success");
                                markTracked(context, PREF_HW_OCPX_REGISTER_TRACKED);
                            }
                        });
    }

    /**
     * Copies the caller's values unchanged into the request body and returns the service's
     * Observable. Nothing happens until one of the track methods subscribes to it.
     */
    private static Observable<JsonElement> createTrackRequest(
            Context context, long actionTime, String callBack, String deviceId, String actionType) {
        ActivateApi.HuaweiRequestData data = new ActivateApi.HuaweiRequestData();
        data.actionTime = actionTime;
        data.actionType = actionType;
        data.callBack = callBack;
        data.deviceId = deviceId;

        return ActivateApiService.getInstance(context).trackHuaweiActivation(data);
    }
}
