/*
 * subscribe wraps a typed callback in a Subscription, registers it with ListenerRegistry, and adds
 * a lifecycle observer that unregisters it when the owner is destroyed. ListenerRegistry finds the
 * Subscription's public onEvent(Object) by reflection, so that method is offered every posted
 * event and filters by type itself.
 */
package events;

import androidx.annotation.NonNull;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

import event.ListenerRegistry;

/**
 * Lifecycle-bound subscriptions to one event type on the app's event bus ({@link ListenerRegistry}).
 */
public final class EventBus {

    public interface Callback<T> {
        void onEvent(T event);
    }

    private EventBus() {
    }

    public static <T> void subscribe(LifecycleOwner owner, Class<T> type, Callback<T> callback) {
        // A new Subscription for each call is a separate registry entry, because Subscription
        // keeps identity equals.
        Subscription<T> subscription = new Subscription<>(type, callback);
        ListenerRegistry.register(subscription);
        owner.getLifecycle().addObserver(new DefaultLifecycleObserver() {
            @Override
            public void onDestroy(@NonNull LifecycleOwner source) {
                ListenerRegistry.unregister(subscription);
            }
        });
    }

    public static final class Subscription<T> {
        private final Class<T> mType;
        private final Callback<T> mCallback;

        Subscription(Class<T> type, Callback<T> callback) {
            mType = type;
            mCallback = callback;
        }

        /**
         * Runs on the posting thread; events of other types are dropped without a call.
         */
        public void onEvent(Object event) {
            if (mType.isInstance(event)) {
                mCallback.onEvent(mType.cast(event));
            }
        }
    }
}
