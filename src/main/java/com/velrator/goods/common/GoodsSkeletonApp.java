/*
 * Builds the ordered startup plan for the goods app by registering initializers on a
 * BootLoaderConfig in onConfigureBootLoader. Later, in onCreated, it installs a logging crash
 * handler and notifies the host delegate. Every process gets the agreement, channel, network,
 * error-reporting, APM and host initializers. Only the main process adds splash and the bulk of
 * business setup, and it stops early when the host says boot should be skipped. Network event
 * listeners are combined from the default config and the network-experience bootstrap, which is
 * also registered as an initializer.
 */
package com.velrator.goods.common;

import android.app.Application;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.Keep;
import androidx.annotation.Nullable;

import app.debug.DebugInitializer;
import app.log.upload.HotStartupLogger;
import app.math.MathConstants;
import app.monitor.AppInitializer;
import app.web.config.DefaultInitializer;

import com.solvilix.base.http.NetworkInitializer;
import com.solvilix.base.http.SBClient;
import com.solvilix.base.http.eventlistener.CompositeEventListener;
import com.solvilix.biz.account.user.AccountInitializer;
import com.solvilix.biz.advert.activation.ActivationDispatcher;
import com.solvilix.biz.advert.activation.EmiActivateHelper;
import com.solvilix.biz.advert.activation.VivoActivateHelper;
import com.solvilix.biz.app.sdk.home.user.privacy.PrivacySettings;
import com.solvilix.biz.app.sdk.home.user.privacy.PrivacySettingsItem;
import com.solvilix.biz.common.CommonInitializer;
import com.solvilix.biz.common.ServiceInitializer;
import com.solvilix.biz.common.utils.LinkDispatcher;
import com.solvilix.biz.hotload.ui.HotLoadActivity;
import com.solvilix.biz.skeleton.boot.BootLoaderConfig;
import com.solvilix.biz.skeleton.boot.SkeletonApp;
import com.solvilix.biz.web.WebViewInitializer;
import com.solvilix.biz.web.handler.link.LinkHandlerInitializer;
import com.solvilix.core.apm.ApmInitializer;
import com.solvilix.core.apm.ApmModuleInitializer;
import com.solvilix.kit.BayUtilMisc;
import com.velrator.goods.boot.AdSdkInitializer;
import com.velrator.goods.boot.GoodsBootInitializer;
import com.velrator.goods.boot.GoodsSplashUtil;
import com.velrator.goods.networkexperience.NetworkExperienceBootstrap;
import com.velrator.goods.webview.GoodsWebViewInitializer;

import adview.AdViewFactory;
import privacy.PrivacyInitializer;
import extras.ExtraViewProvider;
import buildinfo.BuildInfo;
import device.DeviceInitializer;
import netkit.CdnQueryInterceptor;
import netkit.CdnQueryParams;
import sms.SmsCountDownTimer;
import login.LoginInitializer;
import logging.Logger;
import eventlistener.EventListenerInitializer;
import route.RouteInitializer;
import oaid.OaidInitializer;
import analytics.AnalyticsInitializer;
import analytics.ChannelInitializer;
import misc.MiscInitializer;
import host.HostInitializer;
import host.HostUtil;
import debugpanel.DebugPanel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import okhttp3.EventListener;

/**
 * 商品主框架启动引导程序
 */
@Keep
public class GoodsSkeletonApp extends SkeletonApp {

    /**
     * This is the host delegate that created this skeleton. It is handed to HostInitializer and
     * receives the post-bootloader dispatch from onCreated.
     */
    private final GoodsApplicationDelegate mHostDelegate;

    public GoodsSkeletonApp(Application application, GoodsApplicationDelegate hostDelegate) {
        super(application);
        mHostDelegate = hostDelegate;
    }

    @Override
    protected void onConfigureBootLoader(final Application application, final BootLoaderConfig bootLoader) {
        // The main process is detected by comparing the current process name with the package
        // name. For example, a process named "pkg:push" differs from "pkg", so it skips every
        // main-only initializer below.
        final boolean IS_MAIN_PROCESS = TextUtils.equals(BayUtilMisc.getProcessName(application), application.getPackageName());

        final NetworkExperienceBootstrap networkExperienceBootstrap = new NetworkExperienceBootstrap(application);
        final SBClient.NetworkConfig.Builder networkConfigBuilder = NetworkInitializer.Companion.createDefaultNetworkConfig();

        // The default factory is read from a built config before the builder's factory is
        // replaced, so the composite below wraps the original factory rather than itself.
        EventListener.Factory factory = networkConfigBuilder.build().getEventListenerFactory();
        // The getter builds a new list on each call: the default factory first when it is
        // non-null, then whatever factories the network-experience bootstrap supplies at that
        // moment.
        CompositeEventListener.EventListenerFactoriesGetter easyEventListenerFactoriesGetter = () -> {
            List<EventListener.Factory> compositeEventListenerFactories = new ArrayList<>();
            if (factory != null) {
                compositeEventListenerFactories.add(factory);
            }
            compositeEventListenerFactories.addAll(networkExperienceBootstrap.getEventListenerFactoriesGetter().getEventListenerFactories());
            return compositeEventListenerFactories;
        };
        networkConfigBuilder.setEventListenerFactory(CompositeEventListener.factory(easyEventListenerFactoriesGetter));

        bootLoader.add(new AgreementInitializer());

        bootLoader.add(new ChannelInitializer("stable64"));

        // These settings chain onto networkConfigBuilder, which already carries the composite
        // listener factory, so NetworkInitializer receives all three changes.
        SBClient.NetworkConfig.Builder networkConfig = networkConfigBuilder
                .setIPv4First()
                .addCustomInterceptor(getCdnQueryInterceptor());

        bootLoader.add(new NetworkInitializer(networkConfig, application.getPackageName()));

        // The trace rate and the profile rate share one default sample rate, unboxed from the
        // Double.
        Double sampleRate = MathConstants.DEFAULT_SAMPLE_RATE;
        final double traceRate = sampleRate;
        final double profileRate = sampleRate;

        // Error reporting is set up in every process and uses the same channel tag as the other
        // initializers.
        bootLoader.add(new AppInitializer("stable64", "https://YOUR_SENTRY_KEY@sentry.example/304", traceRate, profileRate));

        bootLoader.add(new ApmInitializer());

        bootLoader.add(new HostInitializer(mHostDelegate, "stable64"));

        // In the main process, the splash initializer is added before the skip check, so it stays
        // registered even when the rest of boot is skipped.
        if (IS_MAIN_PROCESS) {
            bootLoader.add(GoodsSplashUtil.createInitializer(application));

            // When the host asks to skip boot, the hot-load activity is disabled and configuration
            // ends here. Only the initializers added so far remain registered.
            if (HostUtil.shouldSkipBoot(getApplication())) {
                HotLoadActivity.setEnabled(false);
                return;
            }
        }

        // This block is reached only if the main process did not return above, so everything in it
        // is main-process-only and comes after the skip check.
        if (IS_MAIN_PROCESS) {
            bootLoader.add(new WebViewInitializer());
            // The same bootstrap instance serves three roles: it feeds listener factories to the
            // earlier composite, it runs as an initializer, and it is passed to
            // EventListenerInitializer.
            bootLoader.add(networkExperienceBootstrap);
            bootLoader.add(new EventListenerInitializer(networkExperienceBootstrap));

            // Only the privacy-policy and user-agreement entries are enabled. The interceptor
            // opens each one as an in-app web link and returns true to mark it handled. Any other
            // item returns false, so the interceptor leaves it unhandled.
            bootLoader.add(new PrivacyInitializer(new PrivacySettings.PrivacySettingsBuilder().setEnabledItems(Arrays.asList(
                    PrivacySettingsItem.PRIVACY_POLICY,
                    PrivacySettingsItem.USER_AGREEMENT
            )).setInterceptor((activity, item) -> {
                // web 重写跳转
                if (item == PrivacySettingsItem.PRIVACY_POLICY) {
                    LinkDispatcher.openLinkInRenderable(activity, "https://web.example/goods-next/privacy?platform=android");
                    return true;
                }
                if (item == PrivacySettingsItem.USER_AGREEMENT) {
                    LinkDispatcher.openLinkInRenderable(activity, "https://web.example/goods-next/user-agreement");
                    return true;
                }
                return false;
            }).build()));
            // 接口
            bootLoader.add(new ServiceInitializer());
            bootLoader.add(new CommonInitializer());
            bootLoader.add(new AnalyticsInitializer());
            bootLoader.add(new SmsCountDownTimer());
            bootLoader.add(new DefaultInitializer());
            bootLoader.add(new MiscInitializer());

            // This raw list of log uploaders feeds a second EventListenerInitializer, separate
            // from the one built from the network-experience bootstrap.
            List logUploaders = Arrays.asList(new HotStartupLogger());
            bootLoader.add(new EventListenerInitializer(logUploaders));

            // Device analytics is registered only in non-debug builds.
            if (!BuildInfo.isDebug()) {
                bootLoader.add(new DeviceInitializer("stable64", "https://sa.example/sa?project=production&token=YOUR_SA_TOKEN", "goods"));
            }
            // The callback forwards the resolved OAID, which may be null, to the boot loader
            // config for this application.
            OaidInitializer.OaidCallback oaidCallback = new OaidInitializer.OaidCallback() {
                @Override
                public void onResult(@Nullable String oaid) {
                    bootLoader.applyOaid(application, oaid);
                }
            };

            bootLoader.add(new OaidInitializer(oaidCallback));

            // Vendor activation callbacks are collected in this order and handed to a single
            // ActivationDispatcher. The Xiaomi callback gets an EmiInfo with the configured IDs
            // and opt-out set to false.
            List<ActivationDispatcher.ActivationCallback> activators = new ArrayList<>();

            activators.add(new ActivationDispatcher.HonorActivator(true));
            activators.add(new ActivationDispatcher.HuaweiActivator());
            activators.add(new ActivationDispatcher.VivoActivator(VivoActivateHelper.AppInfo.GoodsAppInfo));
            EmiActivateHelper.EmiInfo emiXiaomiInfo = new EmiActivateHelper.EmiInfo()
                    .setImei("YOUR_EMI_APP_ID")
                    .setOaid("YOUR_EMI_ACCOUNT_ID")
                    .setOptOut(false);
            activators.add(new ActivationDispatcher.XiaomiActivator(emiXiaomiInfo));
            activators.add(new ActivationDispatcher.OppoActivator());

            bootLoader.add(new ActivationDispatcher(activators));

            // 账户系统初始化
            bootLoader.add(new AccountInitializer(LoginConfigProvider.INSTANCE.createLoginConfig()));
            // Login setup follows account initialization and receives the app name, the WeChat app
            // ID and a further identifier.
            bootLoader.add(new LoginInitializer("goods", "YOUR_WECHAT_APP_ID", "goodsums"));
            bootLoader.add(new RouteInitializer());
            bootLoader.add(new ModuleInitializer());
            bootLoader.add(new WechatInitializer());

            bootLoader.add(new AdSdkInitializer());
            bootLoader.add(new LinkHandlerInitializer());

            // The ad SDK debug view is inserted directly into the panel at index 0, so it appears
            // first. The aggregate tool view is only returned in the list, for the caller to
            // place.
            bootLoader.add(new DebugInitializer(new ExtraViewProvider() {
                @Override
                public List<View> createViews(LinearLayout panel) {
                    List<View> debugView = new ArrayList<>();
                    // 广告SDK聚合调试面板
                    View adDebugView = AdViewFactory.create(panel.getContext());
                    panel.addView(adDebugView, 0);
                    // 聚合工具调试面板
                    debugView.add(DebugPanel.create(panel.getContext()));
                    return debugView;
                }
            }));

            // APM modules, goods boot and goods WebView setup are the last initializers registered
            // for the main process.
            bootLoader.add(new ApmModuleInitializer("stable64", false));
            bootLoader.add(new GoodsBootInitializer());
            bootLoader.add(new GoodsWebViewInitializer());
        }
    }


    @Override
    protected void onCreated(Application application) {
        // The previous handler is captured before replacement, so each crash is logged first and
        // then still reaches that handler.
        Thread.UncaughtExceptionHandler defaultUncaughtExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread t, Throwable e) {
                // A null thread is labelled "unknown" rather than having toString called on it.
                String threadInfo = "thread: " + (t == null ? "unknown" : t.toString());
                Logger.error("UncaughtException", threadInfo, e);
                // Flushing happens before delegating, so the log is written before the previous
                // handler runs, since that handler may end the process.
                Logger.flush(true);

                if (defaultUncaughtExceptionHandler != null) {
                    defaultUncaughtExceptionHandler.uncaughtException(t, e);
                }
            }
        });

        // This runs after the crash handler is installed, so uncaught exceptions from the
        // delegate's post-boot hook are logged by that handler.
        mHostDelegate.dispatchPostBootloaderLoaded(application);
    }

    /**
     * Creates a CDN query interceptor with default-constructed params. It is called once, while
     * the network config is being built.
     */
    private CdnQueryInterceptor getCdnQueryInterceptor() {
        CdnQueryParams params = new CdnQueryParams();
        return new CdnQueryInterceptor(params);
    }
}
