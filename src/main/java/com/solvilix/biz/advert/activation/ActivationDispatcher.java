/*
 * Fans one callback out to a list of channel activators and reports attribution events to
 * advertising channels. Only initWhenOAIDReady does real work, passing the context and OAID to
 * every ActivationCallback in order. Each nested activator first reads AppIdentity.getChannel and
 * returns unless it matches its own channel string, so on a given install at most the one matching
 * activator acts. Most activators send an activation report right away. They then register
 * broadcast receivers so that later register and channel-result events produce login or payment
 * reports. VivoActivator also buffers those events under a lock until its asynchronous channel
 * lookup returns.
 */
package com.solvilix.biz.advert.activation;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.activation.ActivationStore;
import app.activation.HuaweiChannelReporter;

import com.sensorsdata.analytics.android.sdk.aop.push.PushAutoTrackHelper;
import com.solvilix.biz.account.user.sdk.v3bay.UserV3;
import com.solvilix.biz.advert.activation.vivo.smartchannel.VivoSmartChannelHelper;

import logging.Logger;
import identity.AppIdentity;
import events.ChannelResultEvent;
import events.RegisterEvent;
import account.AccountChangeCallbacks;
import account.AccountEventRegistry;
import account.AccountListener;
import startup.Initializer;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

public class ActivationDispatcher implements Initializer {
    /**
     * Replaced by the constructor argument, so the list given there is the one iterated, and
     * callbacks run in its order.
     */
    private List<ActivationCallback> listeners = new ArrayList<>();

    public ActivationDispatcher(List<ActivationCallback> listeners) {
        this.listeners = listeners;
    }

    @Override
    public void init(Context context) {
        Initializer.super.init(context);
    }

    /**
     * Called with a possibly null or empty OAID; each callback decides for itself whether that is
     * enough to proceed.
     */
    @Override
    public void initWhenOAIDReady(@NonNull Context context, @Nullable String oaid) {
        for (ActivationCallback callback : listeners) {
            callback.onReady(context, oaid);
        }
    }

    @Override
    public void initWhenPrivacyAccepted(Context context) {
        Initializer.super.initWhenPrivacyAccepted(context);
    }

    /**
     * Implementations should treat oaid as nullable and check the channel themselves, because
     * every registered callback is invoked regardless of channel.
     */
    public interface ActivationCallback {
        void onReady(Context context, @Nullable String oaid);
    }

//    OPPO 渠道上报

    public static class OppoActivator implements ActivationCallback {
        /**
         * Skips when the OAID is null or empty, since activation is keyed on it.
         */
        @Override
        public void onReady(Context context, @Nullable String oaid) {
            String channel = AppIdentity.getChannel(context);
            if (TextUtils.equals(channel, "oppo-channel")
                    && !TextUtils.isEmpty(oaid)) {
                app.activation.OppoActivator.activate(context, oaid);
            }
        }
    }

//    Huawei 渠道上报

    public static class HuaweiActivator implements ActivationCallback {

        /**
         * Reports all events at once, then registers two receivers. No markOnce guard is applied
         * here, so every matching onReady call registers another pair.
         */
        @Override
        public void onReady(Context context, @Nullable String oaid) {
            String channel = AppIdentity.getChannel(context);
            if (TextUtils.equals(channel, "huawei-channel")
                    && !TextUtils.isEmpty(oaid)) {
                HuaweiChannelReporter.reportAllEvents(context);
                ChannelResultEvent.register(context, new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        PushAutoTrackHelper.onBroadcastReceiver(this, context, intent);

                        ChannelResultEvent result = new ChannelResultEvent(intent);
                        // Only a result string equal to "success" sends the install report; any
                        // other value, including null, is ignored.
                        if (TextUtils.equals(result.result, "success")) {
                            HuaweiChannelReporter.reportInstallEvent(context);
                        }
                    }
                });
                // 登录回传
                RegisterEvent.register(context, new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        PushAutoTrackHelper.onBroadcastReceiver(this, context, intent);

                        // A missing user ends handling. If isTodayRegister throws ParseException,
                        // the error is logged and no launch report is sent.
                        RegisterEvent event = new RegisterEvent(intent);
                        UserV3 user = event.user;
                        if (user == null) {
                            return;
                        }
                        try {
                            if (user.isTodayRegister()) {
                                HuaweiChannelReporter.reportLaunchEvent(context);
                            }
                        } catch (ParseException e) {
                            Logger.error("HuaweiActivate", "解析日期出错", e);
                        }
                    }
                });
            }
        }
    }

//    VIVO 渠道回传上报

    public static class VivoActivator implements ActivationCallback {
        /**
         * Pairs the OAID from onReady with the channel info returned for it, so later reports use
         * values from one consistent lookup.
         */
        private static final class ChannelState {
            final String oaid;
            final VivoSmartChannelHelper.Info info;

            ChannelState(String oaid, VivoSmartChannelHelper.Info info) {
                this.oaid = oaid;
                this.info = info;
            }
        }

        private final VivoActivateHelper.AppInfo appInfo;
        private final Object lock = new Object();
        /**
         * Incremented on every matching onReady; a lookup callback whose captured value no longer
         * equals this field is stale and is dropped.
         */
        private long generation;
        // 渠道信息回调后才有值，初始为 null
        private ChannelState pendingState;
        /**
         * Counts success results that arrived before channel info. Each one is replayed as one
         * trackPayment call once the info is applied.
         */
        private int pendingOpenCount;
        private boolean pendingRegister;
        /**
         * pendingUser and registeredToday form a two-sided handshake: whichever of the user
         * broadcast and the package check arrives first is stored here for the other to consume.
         */
        private UserV3 pendingUser;
        /**
         * Nullable on purpose: null means no package check has arrived yet, while TRUE or FALSE
         * holds an unconsumed result.
         */
        private Boolean registeredToday;

        public VivoActivator(VivoActivateHelper.AppInfo appInfo) {
            this.appInfo = appInfo;
        }

        @Override
        public void onReady(Context context, @Nullable String oaid) {
            String channel = AppIdentity.getChannel(context);
            if (!TextUtils.equals(channel, "vivo-channel")) {
                return;
            }

            // The generation is captured inside the lock so the callback below can compare it
            // against the value current when it completes. Only pendingState is reset here;
            // pendingOpenCount and pendingRegister carry over across re-initialisation.
            long currentGeneration;
            synchronized (lock) {
                currentGeneration = ++generation;
                // 重新初始化时清空已缓存的渠道信息
                pendingState = null;
            }
            VivoSmartChannelHelper.trackSmartChannel(context, new VivoSmartChannelHelper.Callback() {
                @Override
                public void onResult(VivoSmartChannelHelper.Info info) {
                    applyChannelInfo(context, currentGeneration, oaid, info);
                }
            });
            // Receivers are registered without waiting for the lookup. Events that arrive before
            // it completes are buffered by flushPendingOpen and flushPendingRegister.
            registerReceivers(context);
        }

        /**
         * Publishes the channel state and takes the deferred counters in one locked step, so an
         * event racing with this call is either counted here or sees the new state, never both.
         * The reports themselves are sent outside the lock.
         */
        private void applyChannelInfo(Context context, long currentGeneration, String oaid, VivoSmartChannelHelper.Info info) {
            ChannelState state;
            int deferredPayCount;
            boolean deferredRegister;
            synchronized (lock) {
                // 过期的回调直接忽略
                if (currentGeneration != generation) {
                    return;
                }
                state = new ChannelState(oaid, info);
                pendingState = state;
                deferredPayCount = pendingOpenCount;
                deferredRegister = pendingRegister;
                // Resetting these in the same lock keeps deferred events from being replayed
                // twice. For example, two early successes give deferredPayCount 2 and two
                // trackPayment calls below.
                pendingOpenCount = 0;
                pendingRegister = false;
            }

            // Activation and retention are always sent before any deferred login or payment
            // replay.
            VivoActivateHelper.trackActivation(context, appInfo, state.info, state.oaid);
            VivoActivateHelper.trackRetention(context, appInfo, state.info, state.oaid);

            // 补报渠道信息返回前缓存的事件
            if (deferredRegister) {
                VivoActivateHelper.trackLogin(context, appInfo, state.info, state.oaid);
            }
            for (int i = 0; i < deferredPayCount; i++) {
                VivoActivateHelper.trackPayment(context, appInfo, state.info, state.oaid);
            }
        }

        private void onUserLoaded(Context context, UserV3 user) {
            if (user == null) {
                return;
            }

            Boolean shouldTrack;
            synchronized (lock) {
                // Reading and clearing registeredToday together means one package result is used
                // for only one user. A stored FALSE is consumed without tracking.
                shouldTrack = registeredToday;
                if (shouldTrack != null) {
                    registeredToday = null;
                } else {
                    // 尚未收到包名回调，先缓存用户
                    pendingUser = user;
                }
            }

            // Boolean.TRUE.equals treats null and FALSE the same, so tracking happens only when
            // the package check already matched.
            if (Boolean.TRUE.equals(shouldTrack)) {
                trackIfRegisteredToday(context, user);
            }
        }

        private void onPackageChecked(Context context, String param) {
            // The check matches only when the received name equals this app's own package name
            // exactly.
            boolean shouldTrack = context.getPackageName().equals(param);
            UserV3 user;
            synchronized (lock) {
                user = pendingUser;
                if (user == null) {
                    // 尚未收到用户，先缓存包名比对结果
                    registeredToday = shouldTrack;
                } else {
                    pendingUser = null;
                    registeredToday = null;
                }
            }

            if (user != null && shouldTrack) {
                trackIfRegisteredToday(context, user);
            }
        }

        /**
         * The once-marker key "vivo" makes a second onReady reuse the existing receivers, which
         * keep calling this same instance's methods.
         */
        private void registerReceivers(final Context context) {
            // 重复初始化时只注册一次广播接收器
            if (!ActivationStore.markOnce("vivo")) {
                return;
            }

            ChannelResultEvent.register(context, new BroadcastReceiver() {
                @Override
                public void onReceive(Context c, Intent intent) {
                    PushAutoTrackHelper.onBroadcastReceiver(this, c, intent);

                    ChannelResultEvent result = new ChannelResultEvent(intent);
                    // A success result here leads to a payment report, which is sent immediately
                    // or counted until channel info exists.
                    if (TextUtils.equals(result.result, "success")) {
                        flushPendingOpen(c);
                    }
                }
            });

            RegisterEvent.register(context, new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    PushAutoTrackHelper.onBroadcastReceiver(this, context, intent);

                    RegisterEvent event = new RegisterEvent(intent);
                    UserV3 user = event.user;
                    onUserLoaded(context, user);
                }
            });

            // Only onAccountReady affects this activator. The other two callbacks are forwarded to
            // AccountChangeCallbacks unchanged.
            AccountEventRegistry.register(new AccountListener() {
                @Override
                public void onAccountChanged(Context context, String name) {
                    AccountChangeCallbacks.onAccountChanged(this, context, name);
                }

                @Override
                public void onAccountsChanged(Context context, List list, String name) {
                    AccountChangeCallbacks.onAccountsChanged(this, context, list, name);
                }

                @Override
                public void onAccountReady(Context context, String packageName) {
                    onPackageChecked(context, packageName);
                }
            });
        }

        /**
         * Reads pendingState under the lock; if it is still null, the event is counted rather than
         * lost and replayed later by applyChannelInfo.
         */
        private void flushPendingOpen(Context context) {
            ChannelState state;
            synchronized (lock) {
                state = pendingState;
                if (state == null) {
                    // 渠道信息未就绪，先计数
                    pendingOpenCount++;
                    return;
                }
            }
            VivoActivateHelper.trackPayment(context, appInfo, state.info, state.oaid);
        }

        /**
         * A ParseException from the registration date is logged and the login report is skipped;
         * it is not retried.
         */
        private void trackIfRegisteredToday(Context context, UserV3 user) {
            try {
                if (user.isTodayRegister()) {
                    flushPendingRegister(context);
                }
            } catch (ParseException e) {
                Logger.error("VivoActivate", "解析日期出错", e);
            }
        }

        /**
         * Unlike the payment counter, repeated calls before channel info collapse into a single
         * deferred login report.
         */
        private void flushPendingRegister(Context context) {
            ChannelState state;
            synchronized (lock) {
                state = pendingState;
                if (state == null) {
                    // 渠道信息未就绪，先标记
                    pendingRegister = true;
                    return;
                }
            }
            VivoActivateHelper.trackLogin(context, appInfo, state.info, state.oaid);
        }
    }

    /**
     * Holds one shared EmiInfo whose click id is overwritten on every matching onReady, and the
     * receivers read it at broadcast time.
     */
    public static class XiaomiActivator implements ActivationCallback {
        private final EmiActivateHelper.EmiInfo emiInfo;

        public XiaomiActivator(final EmiActivateHelper.EmiInfo emiInfo) {
            this.emiInfo = emiInfo;
        }

        /**
         * Unlike the OAID-keyed activators, this one proceeds with a null or empty OAID and stores
         * it as the click id before sending.
         */
        @Override
        public void onReady(Context context, @Nullable String oaid) {
            String channel = AppIdentity.getChannel(context);
            if (!TextUtils.equals(channel, "xiaomi-channel")) {
                return;
            }

            // 激活行为上传
            EmiActivateHelper.trackActive(context, emiInfo.setClickId(oaid));
            registerReceivers(context);
        }

        /**
         * Guarded by the "emi" marker, so only the first matching onReady registers these
         * receivers.
         */
        private void registerReceivers(final Context context) {
            // 重复初始化时只注册一次广播接收器
            if (!ActivationStore.markOnce("emi")) {
                return;
            }
            // 用户注册上传
            RegisterEvent.register(context, new BroadcastReceiver() {
                @Override
                public void onReceive(Context c, Intent intent) {
                    PushAutoTrackHelper.onBroadcastReceiver(this, c, intent);

                    RegisterEvent event = new RegisterEvent(intent);
                    UserV3 user = event.user;
                    if (user == null) {
                        Logger.info("EmiActivate", "登录广播缺少用户信息，跳过注册回传");
                        return;
                    }
                    try {
                        // Register reporting is limited to users whose registration date is today;
                        // trackRegister is itself once-only.
                        if (user.isTodayRegister()) {
                            EmiActivateHelper.trackRegister(c, emiInfo);
                        }
                    } catch (ParseException e) {
                        Logger.error("EmiActivate", "解析日期出错", e);
                    }
                }
            });

            // 订单支付上传
            ChannelResultEvent.register(context, new BroadcastReceiver() {
                @Override
                public void onReceive(Context c, Intent intent) {
                    PushAutoTrackHelper.onBroadcastReceiver(this, c, intent);

                    ChannelResultEvent result = new ChannelResultEvent(intent);
                    if (TextUtils.equals(result.result, "success")) {
                        // Every success result sends a payment report; there is no once-only guard
                        // for payments.
                        EmiActivateHelper.trackPay(c, emiInfo);
                    }
                }
            });
        }
    }

    /**
     * Activates and registers receivers only when the OAID is non-empty; the boolean given to the
     * constructor is stored but not read by the code here.
     */
    public static class HonorActivator implements ActivationCallback {
        private boolean newUser;

        public HonorActivator(boolean newUser) {
            this.newUser = newUser;
        }

        @Override
        public void onReady(Context context, @Nullable String oaid) {
            String channel = AppIdentity.getChannel(context);
            if (TextUtils.equals(channel, "honor-channel")
                    && !TextUtils.isEmpty(oaid)) {
                app.activation.HonorActivator.activate(context, oaid);
                registerReceivers(context, oaid);
            }
        }

        /**
         * cid is captured by both receivers at first registration. Because of the "honor"
         * once-marker, a later onReady with a different OAID does not change the value they
         * report.
         */
        private void registerReceivers(final Context context, final String cid) {
            // 重复初始化时只注册一次广播接收器
            if (!ActivationStore.markOnce("honor")) {
                return;
            }
            // 新用户注册上传
            RegisterEvent.register(context, new BroadcastReceiver() {
                @Override
                public void onReceive(Context c, Intent intent) {
                    PushAutoTrackHelper.onBroadcastReceiver(this, c, intent);

                    RegisterEvent event = new RegisterEvent(intent);
                    UserV3 user = event.user;
                    if (user == null) {
                        Logger.info("HonorActivate", "登录广播缺少用户信息，跳过注册回传");
                        return;
                    }
                    try {
                        if (user.isTodayRegister()) {
                            app.activation.HonorActivator.register(c, cid);
                        }
                    } catch (ParseException e) {
                        Logger.error("HonorActivate", "解析日期出错", e);
                    }
                }
            });

            // 订单支付上传
            ChannelResultEvent.register(context, new BroadcastReceiver() {
                @Override
                public void onReceive(Context c, Intent intent) {
                    PushAutoTrackHelper.onBroadcastReceiver(this, c, intent);

                    ChannelResultEvent result = new ChannelResultEvent(intent);
                    if (TextUtils.equals(result.result, "success")) {
                        app.activation.HonorActivator.reportPayment(c, cid);
                    }
                }
            });
        }
    }
}
