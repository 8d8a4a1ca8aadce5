/*
 * Sets up the Sentry Android SDK and offers static helpers to capture messages and errors, set the
 * user, flush queued events and time an app launch transaction. A ReporterBuilder collects the
 * settings. Its start() fills in defaults and adds two tag providers, then init() runs
 * configureOptions inside SentryAndroid.init and copies the builder's providers into the shared
 * static list. The beforeSend hook reads that list on each outgoing event to add tags, and the
 * traces sampler picks a rate for each transaction. The static debug, launchTransaction and
 * uiLoadTraced fields are shared by all callers for the life of the process.
 */
package app.monitor;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;

import io.sentry.CustomSamplingContext;
import io.sentry.Hint;
import io.sentry.ISpan;
import io.sentry.ITransaction;
import io.sentry.SamplingContext;
import io.sentry.Sentry;
import io.sentry.SentryEvent;
import io.sentry.SentryLevel;
import io.sentry.SentryOptions;
import io.sentry.android.core.BayPhoneStateBreadcrumbsIntegration;
import io.sentry.android.core.BaySystemEventsBreadcrumbsIntegration;
import io.sentry.android.core.SentryAndroid;
import io.sentry.android.core.SentryAndroidOptions;
import io.sentry.android.core.CrashReportHelper;
import io.sentry.protocol.User;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import logging.Logger;

import kotlin.Pair;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import reporting.EventBuilder;
import reporting.HarmonyOsUtils;

import tags.CommonTagProvider;
import tags.DefaultTagProvider;
import tags.TagProvider;

/**
 * <code>SentryReporter</code> 是 sentry 的上报入口
 * @function init 初始化相关参数
 * @function setUser 设置用户信息
 * @function reportUncaught 收集未捕获的异常
 */
public class SentryReporter {

    /**
     * Tag providers applied to events sent after init. addProcessor and init fill this list, and
     * applyTags reads it in the beforeSend hook. Nothing here ever removes an entry.
     */
    private static final List<TagProvider> processors = new ArrayList<>();

    /**
     * Copied from the builder in configureOptions and false until then.
     */
    private static boolean debug = false;

    /**
     * The launch transaction in progress, or null when none was started or it has already been
     * finished.
     */
    private static ITransaction launchTransaction;

    /**
     * Set by the sampler once the first ui.load transaction has taken the special rate. It is
     * never reset, so later ui.load transactions get the default rate.
     */
    private static boolean uiLoadTraced = false;

    /**
     * Appends to the shared list, so a provider added twice runs twice for each event.
     */
    public static void addProcessor(TagProvider processor) {
        processors.add(processor);
    }

    /**
     * Builds an INFO-level event. A null extra, tags or business line is passed on to EventBuilder
     * as given.
     */
    public static void captureMessage(@NonNull String message, @Nullable Map<String, Object> extra, @Nullable Map<String, String> tags, @Nullable String buessinessLine) {
        new EventBuilder().message(message).businessLine(buessinessLine).tags(tags).extras(extra).level(SentryLevel.INFO).capture();
    }

    public static void captureException(Throwable exception, @Nullable String buessinessLine) {
        new EventBuilder().throwable(exception).businessLine(buessinessLine).level(SentryLevel.INFO).capture();
    }

    /**
     * Sent at ERROR level, unlike captureException, which uses INFO.
     */
    public static void captureErrorWithFiles(Throwable exception, File... attachments) {
        new EventBuilder().attachments(attachments).level(SentryLevel.ERROR).throwable(exception).capture();
    }

    public static void captureSimpleMessage(String message) {
        // No level is set here, so the event keeps whatever level EventBuilder uses by default.
        new EventBuilder().message(message).capture();
    }

    public static void close(){
        // Only clears the current user. The SDK stays initialised and keeps sending events.
        Sentry.setUser(null);
    }

    /**
     * 最多等待 100ms
     */
    public static void flushDefault(){
        flush(100);
    }

    /**
     * 发送缓存中的事件
     * @param timeout 最多等待的毫秒数
     */
    public static void flush(long timeout) {
        // Blocks the caller for up to timeout milliseconds while Sentry sends the events it has
        // queued.
        Sentry.flush(timeout);
    }

    /**
     * Runs each provider in list order and copies its pairs into the event's tags. Because setTag
     * replaces an existing key, a later pair with the same key wins. For example, if two providers
     * both give an "env" tag, the event keeps the second provider's value.
     */
    private static void applyTags(SentryEvent event) {
        List<TagProvider> processorList = processors;
        if (processorList != null && !processorList.isEmpty()) {
            for (TagProvider processor : processorList) {
                List<Pair<String, String>> tagList = processor.getTags();
                for (int i = 0; i < tagList.size(); i++) {
                    event.setTag(tagList.get(i).getFirst(), tagList.get(i).getSecond());
                }
            }
        }
    }

    /**
     * Returns the versionName from PackageManager, or "unknown" if the lookup throws. A null
     * versionName is returned as null, and configureOptions then concatenates it as the text null.
     */
    private static String getAppVersionName(Context c) {
        String appVersion = "unknown";
        try {
            PackageInfo pi = c.getPackageManager().getPackageInfo(c.getPackageName(), 0);
            appVersion = pi.versionName;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return appVersion;
    }

    /**
     * Replaces any user already set. Only the id and the IP address field are filled.
     */
    public static void setUser(String userId){
        User user = new User();
        user.setId(userId);
        user.setIpAddress("{{auto}}");
        Sentry.setUser(user);
    }

    public static boolean isDebug(){
        return debug;
    }

    /**
     * 处理未捕获的异常
     * @param throwable {@link Throwable}
     * @param thread {@link Thread}
     * @param categories 分类(分模块)的一些名字集合, 目的是方便 sentry 中进行分组
     * @param extras 分类中分组的区分标签
     */
    public static void reportUncaught(@NonNull final Throwable throwable, @NonNull final Thread thread,
                                      @Nullable final List<String> categories,
                                      @Nullable final Map<String, String> extras) {
        // Any Throwable from the helper is swallowed, so reporting a crash never throws back into
        // the caller.
        try {
            CrashReportHelper.sendUncaught(throwable, thread, categories, extras);
        } catch (Throwable t) {
            // do nothing
        }
    }

    /**
     * Picks the sample rate for one transaction. When a custom sampling context is present, its
     * key_custom_sample_rate wins if it is above 0; otherwise the default is used, and the ui.load
     * rule is skipped. Without a custom context, the first ui.load transaction gets
     * uiLoadSampleRate and sets uiLoadTraced, and every later transaction gets the default.
     * Example: with default 0.1 and ui load 1.0, the first ui.load is sampled at 1.0 and the next
     * at 0.1.
     */
    private static double resolveTracesSampleRate(SamplingContext context,
                                           double defaultTracesSampleRate, double uiLoadSampleRate) {
        CustomSamplingContext samplingContext = context.getCustomSamplingContext();
        if (samplingContext != null) {
            // The value must be a Double; a value of any other type stored under this key makes
            // the cast throw.
            Double customSampleRate = (Double)samplingContext.get("key_custom_sample_rate");
            if (customSampleRate != null && customSampleRate > 0) {
                return customSampleRate;
            }
            return defaultTracesSampleRate;

        }
        if(!uiLoadTraced && TextUtils.equals("ui.load", context.getTransactionContext().getOperation())) {
            uiLoadTraced = true;
            return uiLoadSampleRate;
        }
        return defaultTracesSampleRate;
    }

    /**
     * 具体的配置细节
     */
    @RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
    public static void configureOptions(final ReporterBuilder builder, SentryAndroidOptions options) {
        // Drops every DEBUG-level event by returning null. In light mode other events pass through
        // without tags; otherwise the shared tag providers are applied first.
        options.setBeforeSend(new SentryOptions.BeforeSendCallback() {
            @Override
            public @Nullable SentryEvent execute(@NotNull SentryEvent event, @NotNull Hint hint) {
                if (io.sentry.SentryLevel.DEBUG.equals(event.getLevel())) {
                    return null;
                }
                if (builder.lightMode) {
                    return event;
                }

                applyTags(event);
                return event;
            }
        });
        options.setDsn(builder.dsn);
        options.setDebug(builder.debugEnabled);
        // Kept in a static field so isDebug() works without the options object.
        debug = builder.debugEnabled;
        options.setMaxBreadcrumbs(200);
        options.setRelease(builder.context.getPackageName() + "@" + getAppVersionName(builder.context));
        options.setEnvironment(builder.environment);
        // 采样还包含错误事件
        options.setSampleRate(1.0);
        // 收集详细的线程数据
        options.setAttachThreads(true);
        options.setTraceSampling(true);
        options.setTracesSampleRate(builder.tracesSampleRate);
        options.setProfilesSampleRate(builder.profilesSampleRate);
        // The sampler reads the builder's fields each time it is called, so it sees their values
        // at sampling time rather than at configuration time.
        options.setTracesSampler(new SentryOptions.TracesSamplerCallback() {
            @Override
            public Double sample(@NotNull SamplingContext samplingContext) {
                return resolveTracesSampleRate(samplingContext, builder.tracesSampleRate, builder.uiLoadSampleRate);
            }
        });
        // Turns off the SDK's own system-event breadcrumbs while adding the two integrations
        // below, both built with the builder's context.
        options.setEnableSystemEventBreadcrumbs(false);
        options.addIntegration(new BayPhoneStateBreadcrumbsIntegration(builder.context));
        options.addIntegration(new BaySystemEventsBreadcrumbsIntegration(builder.context));
        options.setSendDefaultPii(false);
        options.setAnrEnabled(false);

        // Light mode turns off NDK, automatic breadcrumbs, activity tracing, sessions and
        // deduplication. It also clears the traces sampler and the traces and profiles rates set
        // above, so this block must stay after them. Only the full mode hands the options to
        // CrashReportHelper.
        if (builder.lightMode) {
            options.setEnableNdk(false);
            options.enableAllAutoBreadcrumbs(false);
            options.setEnableAutoActivityLifecycleTracing(false);
            options.setEnableAutoSessionTracking(false);
            options.setEnableDeduplication(false);
            options.setTracesSampler(null);
            options.setTracesSampleRate(null);
            options.setProfilesSampleRate(null);
        } else {
            CrashReportHelper.init(builder.context, options);
        }
    }

    /**
     * Options are configured inside SentryAndroid.init's callback, using the application context.
     * The builder's providers are added to the shared list after init returns, and every call
     * appends them again.
     */
    private static void init(final ReporterBuilder builder) {
        SentryAndroid.init(builder.context.getApplicationContext(), new Sentry.OptionsConfiguration<SentryAndroidOptions>() {
            @Override
            public void configure(@NotNull SentryAndroidOptions options) {
                configureOptions(builder, options);
            }
        });
        processors.addAll(builder.processors);
        // 记录鸿蒙系统信息
        if (HarmonyOsUtils.isHarmonyOs()) {
            // Only logs the HarmonyOS info; nothing is added to events.
            Logger.debug("harmony", "harmony: " + HarmonyOsUtils.getHarmonyInfo());
        }
    }

    /**
     * Finishes the open launch transaction once and clears the field, so repeated calls do
     * nothing.
     */
    public static void finishLaunchTransaction() {
        ISpan transaction = launchTransaction;
        if (transaction != null) {
            transaction.finish();
            launchTransaction = null;
        }
    }

    public static void startLaunchTransaction() {
        // Overwrites any launch transaction still open without finishing it.
        launchTransaction = Sentry.startTransaction("application launch", "task");
    }

    /**
     * Collects settings for start(). Each setter returns the builder for chaining, and nothing
     * reaches Sentry until start() runs.
     */
    public static class ReporterBuilder {

        private String environment;

        private String dsn;

        /**
         * -1 marks the rate as not set. It is also what uiLoadSampleRate falls back to.
         */
        private double tracesSampleRate = -1;

        /**
         * Boxed so that leaving it unset passes null to the options.
         */
        private Double profilesSampleRate;

        private String userId;

        private boolean debugEnabled = false;

        /**
         * Zero or below means not set; start() then copies tracesSampleRate into it.
         */
        private double uiLoadSampleRate = -1;

        /**
         * When true, events skip tagging and configureOptions turns off most SDK features.
         */
        private boolean lightMode = false;

        private final Context context;

        /**
         * Providers added by the user before start. start() appends the two default providers
         * after them.
         */
        private final List<TagProvider> processors = new ArrayList<>();

        public ReporterBuilder(Context context) {
            this.context = context;
        }

        public ReporterBuilder addProcessor(TagProvider processor) {
            processors.add(processor);
            return this;
        }

        /**
         * The order matters. The ui.load fallback and the default providers must be in place
         * before init reads them, and setUser runs after init so the SDK already exists. An empty
         * or null userId leaves the user unset. Each call repeats the whole setup and appends the
         * default providers again.
         */
        public void start() {
            if (uiLoadSampleRate <= 0) {
                uiLoadSampleRate = tracesSampleRate;
            }
            addProcessor(new DefaultTagProvider());
            addProcessor(new CommonTagProvider());
            init(this);
            if (!TextUtils.isEmpty(userId)) {
                setUser(userId);
            }
        }

        public ReporterBuilder setUiLoadSampleRate(double uiLoadSampleRate) {
            this.uiLoadSampleRate = uiLoadSampleRate;
            return this;
        }

        public ReporterBuilder setDebug(boolean debug) {
            debugEnabled = debug;
            return this;
        }

        public ReporterBuilder setDsn(String dsn) {
            this.dsn = dsn;
            return this;
        }

        public ReporterBuilder setEnvironment(String environment) {
            this.environment = environment;
            return this;
        }

        public ReporterBuilder setTracesSampleRate(double tracesSampleRate) {
            this.tracesSampleRate = tracesSampleRate;
            return this;
        }

        public ReporterBuilder setProfilesSampleRate(double profilesSampleRate) {
            this.profilesSampleRate = profilesSampleRate;
            return this;
        }

        public ReporterBuilder setUserId(String userId) {
            this.userId = userId;
            return this;
        }
    }

}
