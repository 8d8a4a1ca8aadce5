package com.solvilix.lib.runtime.ui;

import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;

import rx.Subscription;

/**
 * A page that can show itself to the user: it starts screens, shows toasts and a progress dialog,
 * and tells bound listeners when it reaches a state.
 */
public interface Renderable {

    Context getContext();

    void startActivity(Intent intent);

    void showToast(String message);

    void showProgressDialog();

    void showProgressDialog(String message);

    void dismissProgressDialog();

    void close();

    void bindState(@NonNull State state, @NonNull StateListener listener);

    void unbindState(@NonNull State state, @NonNull StateListener listener);

    enum State {
        DESTROY(1);

        private final int id;

        State(int id) {
            this.id = id;
        }

        public int getId() {
            return id;
        }
    }

    interface StateListener {
        void onStateChanged(State state);
    }

    /**
     * Ends the held subscription when the page reaches the state it is bound to.
     */
    class SubscriptionHolder implements StateListener {
        private final Subscription subscription;

        public SubscriptionHolder(Subscription subscription) {
            this.subscription = subscription;
        }

        @Override
        public void onStateChanged(State state) {
            if (!subscription.isUnsubscribed()) {
                subscription.unsubscribe();
            }
        }
    }
}
