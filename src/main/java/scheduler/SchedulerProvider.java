/*
 * Default scheduling provider exposed as a singleton: it supplies no Scheduler and returns actions
 * unchanged.
 */
package scheduler;

import rx.functions.Action0;
import rx.Scheduler;

/**
 * 调度器默认实现。
 * <p>
 * 1. applyHook: 预留对 Action 的可插拔增强，当前原样返回。
 * 2. getScheduler: 默认不提供调度器（返回 null）。
 */

public class SchedulerProvider {

    private static final SchedulerProvider INSTANCE = new SchedulerProvider();

    public static SchedulerProvider getInstance() {
        return INSTANCE;
    }

    public Scheduler getScheduler() {
        // Always null, so callers get no Scheduler from this default.
        return null;
    }

    /**
     * 对任务进行前置处理（可插件化）。
     */
    public Action0 applyHook(final Action0 action) {
        return action;
    }

}
