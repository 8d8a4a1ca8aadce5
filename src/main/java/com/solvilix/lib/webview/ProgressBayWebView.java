/*
 * Adds a thin progress line above BayWebView and animates it toward each value passed to
 * setProcess. The bar is created hidden in initProgressBar after the parent has added the web
 * view, so it draws above the page. setProcess shows the bar and hands the target to
 * animateProgress. animateProgress tweens from the last animated value over 500 ms, then hides the
 * bar and rewinds to 0 once 100 is reached.
 */
package com.solvilix.lib.webview;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import websupport.UrlInterceptor;

public class ProgressBayWebView extends BayWebView {

    private WebViewProgressBar progressBar;
    private ProgressCallback progressCallback;
    private ObjectAnimator progressAnimator;
    /**
     * Last value the animator produced; it is the start point for the next animation and resets to
     * 0 when a run ends at 100.
     */
    private int currentProgress = 0;

    public interface ProgressCallback {
    }

    public interface ScrollCallback {

    }

    public ProgressBayWebView(@NonNull Context context) {
        super(context);
        this.initProgressBar();
    }

    public ProgressBayWebView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        this.initProgressBar();
    }

    public ProgressBayWebView(@NonNull Context context, @Nullable AttributeSet attrs,
                              int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.initProgressBar();
    }

    public ProgressBayWebView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr,
                              int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        this.initProgressBar();
    }

    /**
     * Runs after BayWebView.init, so progressBar is added after the web view. The page-load
     * listener set here goes through the overridden setPageLoadListener to the delegate.
     */
    private void initProgressBar() {
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        progressBar = new WebViewProgressBar(getContext());
        progressBar.setLayoutParams(params);
        progressBar.setVisibility(GONE);
        progressBar.setAlpha(1f);
        addView(progressBar);

        setProgressChangedCallback(new ProgressCallback() {
        });

        setPageLoadListener(new UrlInterceptor() {
            @Override
            public boolean shouldOverrideUrlLoading(String url) {
                return false;
            }
        });
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
    }

    /**
     * Cancelling the previous animator and starting from currentProgress lets each update continue
     * from where the bar is instead of jumping. Example: at 30, setProcess(80) animates from 30 to
     * 80 in 500 ms, slowing toward the end.
     */
    private void animateProgress(int targetProgress) {
        if (progressAnimator != null) {
            progressAnimator.cancel();
        }

        // ObjectAnimator calls the bar's setProgress by the property name progress; the update
        // listener also records each value in currentProgress.
        progressAnimator = ObjectAnimator.ofInt(progressBar, "progress",
                currentProgress, targetProgress);
        progressAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                currentProgress = (int) animation.getAnimatedValue();
                progressBar.setProgress(currentProgress);
            }
        });
        progressAnimator.addListener(new Animator.AnimatorListener() {

            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Only a run that ends at 100 hides the bar, so the next setProcess starts again
                // from 0.
                if (currentProgress >= 100 && progressBar != null) {
                    progressBar.setVisibility(GONE);
                    currentProgress = 0;
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        progressAnimator.setDuration(500);
        progressAnimator.setInterpolator(new DecelerateInterpolator());
        progressAnimator.start();
    }

    public void setProgressChangedCallback(ProgressCallback progressCallback) {
        this.progressCallback = progressCallback;
    }

    public void setScrollChangedCallback(ScrollCallback scrollChangedCallback) {
    }

    /**
     * Values above 100 are dropped and any other value is animated to; a hidden bar is made
     * visible first.
     */
    public void setProcess(int progress) {
        if (progress > 100 || progressBar == null) {
            return;
        }
        if ((View.GONE) == progressBar.getVisibility()) {
            progressBar.setVisibility(View.VISIBLE);
        }
        animateProgress(progress);
    }
}
