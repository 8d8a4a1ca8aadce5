/*
 * Each public method loads smart-channel info on the RxJava io scheduler and, when a non-null Info
 * arrives, passes its callback to HuaweiOcpxTracker together with a device id and a timestamp
 * captured at call time. reportAllEvents also tracks the channel info itself and sends both an
 * activation and a second-day event. reportInstallEvent sends a pay event and reportLaunchEvent a
 * register event. Load errors are ignored without logging.
 */
package app.activation;

import android.content.Context;

import app.advert.huawei.HuaweiOcpxTracker;
import device.DeviceUtils;

import com.solvilix.biz.advert.activation.hw.smartchannel.HuaweiSmartChannelHelper;

import rx.Subscriber;

/**
 * 华为智能渠道事件上报工具类。
 *
 * <p>所有操作均异步执行。
 *
 * @see HuaweiSmartChannelHelper
 * @see HuaweiOcpxTracker
 */
public class HuaweiChannelReporter {

    /**
     * 上报智能渠道信息、激活事件和次日留存事件。
     *
     * @param ctx App-level context
     */
    public static void reportAllEvents(Context ctx) {
        // Device id and timestamp are taken on the calling thread before the async load, so the
        // timestamp is the moment of this call rather than any time carried in the channel info.
        final String deviceId      = DeviceUtils.getDeviceId();
        final long   clickTimeStamp = System.currentTimeMillis();

        HuaweiSmartChannelHelper.loadSmartChannelInfo(ctx)
                .subscribeOn(rx.schedulers.Schedulers.io())
                .observeOn(rx.schedulers.Schedulers.io())
                .subscribe(new Subscriber<HuaweiSmartChannelHelper.Info>() {
                    @Override public void onCompleted() {}
                    // A failed load is dropped silently: nothing is reported and nothing here
                    // retries.
                    @Override public void onError(Throwable e) {}
                    @Override public void onNext(HuaweiSmartChannelHelper.Info info) {
                        // A null Info means there is no channel data, so every report below is
                        // skipped.
                        if (info == null) return;
                        HuaweiSmartChannelHelper.trackSmartChannel(ctx, info);
                        // Activation and second-day events share the same timestamp, callback and
                        // device id.
                        HuaweiOcpxTracker.trackActivate(ctx, clickTimeStamp, info.callback, deviceId);
                        HuaweiOcpxTracker.trackActivateSecondDay(ctx, clickTimeStamp, info.callback, deviceId);
                    }
                });
    }

    /**
     * 上报付费事件。
     *
     * @param ctx App-level context
     */
    public static void reportInstallEvent(Context ctx) {
        final String deviceId       = DeviceUtils.getDeviceId();
        final long   clickTimeStamp = System.currentTimeMillis();

        HuaweiSmartChannelHelper.loadSmartChannelInfo(ctx)
                .subscribeOn(rx.schedulers.Schedulers.io())
                .observeOn(rx.schedulers.Schedulers.io())
                .subscribe(new Subscriber<HuaweiSmartChannelHelper.Info>() {
                    @Override public void onCompleted() {}
                    @Override public void onError(Throwable e) {}
                    @Override public void onNext(HuaweiSmartChannelHelper.Info info) {
                        if (info == null) return;
                        // Only a pay event is sent here, with no channel info tracking.
                        HuaweiOcpxTracker.trackPay(ctx, clickTimeStamp, info.callback, deviceId);
                    }
                });
    }

    /**
     * 上报注册事件。
     *
     * @param ctx App-level context
     */
    public static void reportLaunchEvent(Context ctx) {
        final String deviceId       = DeviceUtils.getDeviceId();
        final long   clickTimeStamp = System.currentTimeMillis();

        HuaweiSmartChannelHelper.loadSmartChannelInfo(ctx)
                .subscribeOn(rx.schedulers.Schedulers.io())
                .observeOn(rx.schedulers.Schedulers.io())
                .subscribe(new Subscriber<HuaweiSmartChannelHelper.Info>() {
                    @Override public void onCompleted() {}
                    @Override public void onError(Throwable e) {}
                    @Override public void onNext(HuaweiSmartChannelHelper.Info info) {
                        if (info == null) return;
                        // Only a register event is sent here.
                        HuaweiOcpxTracker.trackRegister(ctx, clickTimeStamp, info.callback, deviceId);
                    }
                });
    }
}
