/*
 * A load's result is posted to the main looper, so callbacks arrive after loadAd returns. showAd
 * needs a prior fill and uses it up, so each fill shows once; otherwise it reports a play error.
 * Dismissing the dialog reports play end, then closed, and destroy drops the listener.
 */
package com.windmill.sdk.interstitial;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.widget.TextView;

import com.windmill.sdk.StandInAdNetwork;
import com.windmill.sdk.WindMillError;
import com.windmill.sdk.models.AdInfo;

import java.util.HashMap;

/**
 * Stand-in for the ad SDK's interstitial ad (com.windmill.sdk is not served). A load asks the stand-in ad
 * network for a fill (none unless a test filled the placement); a shown ad is a plain dialog, and closing
 * it ends the ad.
 */
public class WMInterstitialAd {

    private final Activity activity;
    private final WMInterstitialAdRequest request;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private WMInterstitialAdListener listener;
    private boolean ready;

    public WMInterstitialAd(Activity activity, WMInterstitialAdRequest request) {
        this.activity = activity;
        this.request = request;
    }

    public void setInterstitialAdListener(WMInterstitialAdListener listener) {
        this.listener = listener;
    }

    public void loadAd() {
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
                    listener.onInterstitialAdLoadSuccess(placementId);
                } else {
                    listener.onInterstitialAdLoadError(new WindMillError(WindMillError.ERROR_NO_FILL, "no fill"), placementId);
                }
            }
        });
    }

    public boolean isReady() {
        return ready;
    }

    public void showAd(Activity showActivity, HashMap<String, Object> options) {
        final AdInfo info = new AdInfo(request.getPlacementId());
        if (!ready) {
            if (listener != null) {
                listener.onInterstitialAdPlayError(new WindMillError(WindMillError.ERROR_NO_FILL, "not ready"), request.getPlacementId());
            }
            return;
        }
        ready = false;
        Dialog dialog = new Dialog(showActivity);
        TextView body = new TextView(showActivity);
        body.setText("AD");
        dialog.setContentView(body);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface d) {
                if (listener != null) {
                    listener.onInterstitialAdPlayEnd(info);
                    listener.onInterstitialAdClosed(info);
                }
            }
        });
        dialog.show();
        if (listener != null) {
            listener.onInterstitialAdPlayStart(info);
        }
    }

    public void destroy() {
        listener = null;
        ready = false;
    }
}
