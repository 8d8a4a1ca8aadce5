/*
 * Wraps one Android CountDownTimer built in the constructor and forwards its tick and finish
 * callbacks to the subclass's abstract methods, so the same object can be started again after it
 * finished or was cancelled.
 */
package com.solvilix.biz.account.user.misc;

import android.os.CountDownTimer;

/**
 * A countdown that can be started again after it finished or was cancelled.
 */
public abstract class CountDownTimerBase {

    private final CountDownTimer timer;

    public CountDownTimerBase(long millisInFuture, long countDownInterval) {
        timer = new CountDownTimer(millisInFuture, countDownInterval) {
            @Override
            public void onTick(long millisUntilFinished) {
                CountDownTimerBase.this.onTick(millisUntilFinished);
            }

            @Override
            public void onFinish() {
                CountDownTimerBase.this.onFinish();
            }
        };
    }

    public abstract void onTick(long millisUntilFinished);

    public abstract void onFinish();

    public final void start() {
        // Each start runs the full duration given to the constructor again.
        timer.start();
    }

    public final void cancel() {
        timer.cancel();
    }
}
