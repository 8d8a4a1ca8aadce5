/*
 * RxJava Scheduler that runs work by posting it to one Android Handler, so each action executes on
 * that handler's looper thread. Each Worker tracks its pending actions in a CompositeSubscription.
 * Cancelling one action, or the whole worker, removes the callbacks that were posted.
 */
package app.scheduler;

import android.os.Handler;

import java.util.concurrent.TimeUnit;

import rx.Scheduler;
import rx.Subscription;
import rx.android.plugins.RxAndroidPlugins;
import rx.functions.Action0;
import rx.internal.schedulers.ScheduledAction;
import rx.subscriptions.CompositeSubscription;
import rx.subscriptions.Subscriptions;

/**
 * 基于 Handler 的线程调度器
 */
public final class HandlerScheduler extends Scheduler {

    private final Handler handler;

    HandlerScheduler(Handler handler) {
        this.handler = handler;
    }

    @Override
    public Worker createWorker() {
        return new HandlerWorker(handler);
    }

    static class HandlerWorker extends Worker {
        private final Handler handler;
        private final CompositeSubscription subscriptions = new CompositeSubscription();

        HandlerWorker(Handler handler) {
            this.handler = handler;
        }

        @Override
        public Subscription schedule(Action0 action) {
            return schedule(action, 0, TimeUnit.MILLISECONDS);
        }

        @Override
        public Subscription schedule(Action0 action, long delayTime, TimeUnit unit) {
            // A worker that is already unsubscribed accepts no work and returns a subscription
            // that is already unsubscribed.
            if (subscriptions.isUnsubscribed()) {
                return Subscriptions.unsubscribed();
            }

            // The plugin hook may wrap or replace the action before it is posted.
            action = RxAndroidPlugins.getInstance().getSchedulersHook().onSchedule(action);
            // Ensure every Runnable is wrapped. We have to keep a reference to it so cancelation can behave as expected.
            final ScheduledAction scheduledAction = new ScheduledAction(action);
            // Linking the action to the parent lets it drop out of the composite when it completes
            // or is cancelled.
            scheduledAction.addParent(subscriptions);
            subscriptions.add(scheduledAction);
            // The delay is truncated to whole milliseconds; for example, 1500 microseconds posts
            // with a 1 ms delay. A zero delay still posts the action rather than running it
            // inline.
            handler.postDelayed(scheduledAction, unit.toMillis(delayTime));

            // Unsubscribing the action, either directly or through the worker, removes it from the
            // handler queue if it has not run yet.
            scheduledAction.add(Subscriptions.create(new Action0() {
                @Override public void call() {
                    handler.removeCallbacks(scheduledAction);
                }
            }));

            return scheduledAction;
        }

        @Override
        public boolean isUnsubscribed() {
            return subscriptions.isUnsubscribed();
        }

        @Override
        public void unsubscribe() {
            subscriptions.unsubscribe();
        }
    }

}
