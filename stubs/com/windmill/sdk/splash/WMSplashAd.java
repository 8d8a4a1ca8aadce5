/*
 * A load's result is posted to the main looper, so callbacks come after loadAdOnly returns. showAd
 * needs a prior fill and a container; it uses up the fill, adds the ad view and starts the close
 * timer. close acts once per shown view, whether skip or the timer calls it first. destroy cancels
 * the timer and removes any view without a closed callback.
 */
package com.windmill.sdk.splash;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.windmill.sdk.StandInAdNetwork;
import com.windmill.sdk.WindMillError;
import com.windmill.sdk.models.AdInfo;

/**
 * Stand-in for the ad SDK's splash ad (com.windmill.sdk is not served). A load asks the stand-in ad network
 * for a fill (none unless a test filled the placement). A shown ad is a plain view in the given container
 * with a skip button (content description "skip"); it closes on skip or after {@link #DURATION_MS}.
 */
public class WMSplashAd {

    public static final long DURATION_MS = 5000L;

    private final Activity activity;
    private final WMSplashAdRequest request;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private WMSplashAdListener listener;
    private boolean ready;
    private View adView;
    private final Runnable closeRunnable = new Runnable() {
        @Override
        public void run() {
            close();
        }
    };

    public WMSplashAd(Activity activity, WMSplashAdRequest request, WMSplashAdListener listener) {
        this.activity = activity;
        this.request = request;
        this.listener = listener;
    }

    public void loadAdOnly() {
        final String placementId = request.getPlacementId();
        final boolean filled = StandInAdNetwork.request(placementId);
        handler.post(new Runnable() {
            @Override
            public void run() {
                ready = filled;
                if (listener == null) {
                    return;
                }
                if (filled) {
                    listener.onSplashAdSuccessLoad(placementId);
                } else {
                    listener.onSplashAdFailToLoad(new WindMillError(WindMillError.ERROR_NO_FILL, "no fill"), placementId);
                }
            }
        });
    }

    public boolean isReady() {
        return ready;
    }

    public void showAd(ViewGroup container) {
        if (!ready || container == null) {
            return;
        }
        ready = false;
        final AdInfo info = new AdInfo(request.getPlacementId());
        FrameLayout ad = new FrameLayout(container.getContext());
        ad.setContentDescription("splash_ad");
        ad.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onSplashAdClicked(info);
                }
            }
        });
        TextView skip = new TextView(container.getContext());
        skip.setText("跳过");
        skip.setContentDescription("skip");
        skip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                close();
            }
        });
        ad.addView(skip, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
        container.addView(ad, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        adView = ad;
        if (listener != null) {
            listener.onSplashAdSuccessPresent(info);
        }
        handler.postDelayed(closeRunnable, DURATION_MS);
    }

    private void close() {
        handler.removeCallbacks(closeRunnable);
        View view = adView;
        if (view == null) {
            return;
        }
        adView = null;
        if (view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        if (listener != null) {
            listener.onSplashClosed(new AdInfo(request.getPlacementId()));
        }
    }

    public void destroy() {
        handler.removeCallbacks(closeRunnable);
        listener = null;
        ready = false;
        if (adView != null && adView.getParent() instanceof ViewGroup) {
            ((ViewGroup) adView.getParent()).removeView(adView);
        }
        adView = null;
    }
}
