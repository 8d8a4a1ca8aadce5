package com.solvilix.biz.common;

import android.os.Bundle;

import androidx.annotation.NonNull;

import com.solvilix.base.android.BaseActivity;
import com.trello.rxlifecycle.ActivityEvent;

import navigation.IntentFactory;
import rx.Observable;
import rx.subjects.BehaviorSubject;

/**
 * Base of the app's screens: BaseActivity plus its lifecycle as an Rx stream, so a subscription
 * can be bound to end at a lifecycle event. (rxlifecycle 0.6.1's own transformer was built against
 * an older RxJava 1 and does not load with 1.3, so the binding is made here from its events.)
 */
public abstract class BizActivity extends BaseActivity {

    private final BehaviorSubject<ActivityEvent> lifecycleSubject = BehaviorSubject.create();

    /**
     * Ends the stream (and unsubscribes from its source) when this screen reaches the event.
     */
    @NonNull
    public <T> Observable.Transformer<T, T> bindUntilEvent(@NonNull final ActivityEvent event) {
        final Observable<ActivityEvent> reached = lifecycleSubject.takeFirst(e -> e == event);
        return source -> source.takeUntil(reached);
    }

    /**
     * Leaves this screen for the app's home screen.
     */
    @Override
    public void home() {
        startActivity(IntentFactory.createHomeIntent(this));
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        lifecycleSubject.onNext(ActivityEvent.CREATE);
    }

    @Override
    protected void onStart() {
        super.onStart();
        lifecycleSubject.onNext(ActivityEvent.START);
    }

    @Override
    protected void onResume() {
        super.onResume();
        lifecycleSubject.onNext(ActivityEvent.RESUME);
    }

    @Override
    protected void onPause() {
        lifecycleSubject.onNext(ActivityEvent.PAUSE);
        super.onPause();
    }

    @Override
    protected void onStop() {
        lifecycleSubject.onNext(ActivityEvent.STOP);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        lifecycleSubject.onNext(ActivityEvent.DESTROY);
        super.onDestroy();
    }
}
