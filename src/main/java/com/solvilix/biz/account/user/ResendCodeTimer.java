/*
 * Drives a resend-code button through a countdown: each tick disables and greys it and shows the
 * remaining seconds, and finishing or reset re-enables it with the plain resend label. The button,
 * context and enabled colour all come from the constructor.
 */
package com.solvilix.biz.account.user;

import android.content.Context;
import android.widget.Button;

import androidx.annotation.ColorInt;

import com.solvilix.biz.account.user.misc.CountDownTimerBase;

import app.res3.ColorRes;

public class ResendCodeTimer extends CountDownTimerBase {

    private Button button;
    private Context context;
    @ColorInt
    private final int enabledTextColor;

    public ResendCodeTimer(long millisInFuture, long countDownInterval,
                           Button button,
                           Context context,
                           @ColorInt int enabledTextColor) {
        super(millisInFuture, countDownInterval);
        this.button = button;
        this.context = context;
        this.enabledTextColor = enabledTextColor;
    }

    private void showResend() {
        button.setText("重新获取");
        applyEnabled(true);
    }

    private void applyEnabled(boolean enabled) {
        if (enabled) {
            button.setEnabled(true);
            button.setTextColor(enabledTextColor);
        } else {
            button.setEnabled(false);
            button.setTextColor(context.getResources().getColor(ColorRes.color_bbb_gray));
        }
    }

    @Override
    public void onFinish() {
        showResend();
    }

    @Override
    public void onTick(long millisUntilFinished) {
        applyEnabled(false);
        // Seconds are truncated, so 59,400 ms left shows "59s后 重新获取".
        button.setText(String.format("%ss后 重新获取", millisUntilFinished / 1000));
    }

    public void reset() {
        // Cancelling first stops later ticks from disabling the button again after it is shown as
        // resendable.
        cancel();
        showResend();
    }
}
