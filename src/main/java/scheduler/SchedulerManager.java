/*
 * Lazily stores the shared SchedulerProvider singleton behind one SchedulerManager instance.
 */
package scheduler;

import java.util.concurrent.atomic.AtomicReference;

/**
 * 调度器的持有者.
 * 注意:只有在调用getManager的时候才会初始化.
 *
 */
public final class SchedulerManager {

    private static final SchedulerManager INSTANCE = new SchedulerManager();

    private final AtomicReference<SchedulerProvider> holder = new AtomicReference<>();

    SchedulerManager() {
    }

    public static SchedulerManager getInstance() {
        return INSTANCE;
    }

    public SchedulerProvider getManager() {
        if (holder.get() == null) {
            // If two threads pass the null check together, compareAndSet keeps the first stored
            // value and both read the same provider.
            holder.compareAndSet(null, SchedulerProvider.getInstance());
        }

        return holder.get();
    }

}
