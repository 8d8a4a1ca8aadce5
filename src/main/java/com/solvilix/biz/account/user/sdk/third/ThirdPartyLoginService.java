/*
 * Picks which one-click login provider to use, based on a server grayscale flag and on whether
 * each provider reports itself enabled. fetchProvider asks the account API for the flag, caches it
 * in a static field and answers through ProviderCallback; later calls reuse the cache.
 * resolveProvider prefers FLY_VERIFY when the flag is on, falls back to SHANYAN, and otherwise
 * reports NOT_SUPPORTED.
 */
package com.solvilix.biz.account.user.sdk.third;

import statusbar.DefaultStatusBar;
import statusbar.DefaultStatusBarV2;
import statusbar.StatusBar;
import statusbar.StatusBarV2;

import android.content.Context;
import android.util.Log;

import com.solvilix.biz.account.user.http.v3bay.model.OneClickGrayScale;

import accountapi.ApiProvider;
import rx.functions.Action1;
import app.scheduler.MainSchedulers;

import rx.schedulers.Schedulers;

public class ThirdPartyLoginService {

    private static volatile ThirdPartyLoginService instance;

    /**
     * Null means the flag has not been fetched yet; the error path caches FALSE, so a failed fetch
     * is not retried for the rest of the process.
     */
    private static volatile Boolean grayScaleEnabled;

    public enum OneClickProvider {
        FLY_VERIFY,
        SHANYAN,
        NOT_SUPPORTED
    }

    private StatusBarV2 shanyanProvider = new DefaultStatusBarV2();

    private StatusBar flyVerifyProvider = new DefaultStatusBar();

    public interface ProviderCallback {
        void onProviderResolved(OneClickProvider provider);
    }

    private ThirdPartyLoginService() {
    }

    /**
     * Double-checked locking: the volatile field lets the unlocked first check see a fully built
     * instance, and the lock keeps two threads from creating two instances.
     */
    public static ThirdPartyLoginService getInstance() {
        if (instance == null) {
            synchronized (ThirdPartyLoginService.class) {
                if (instance == null) {
                    instance = new ThirdPartyLoginService();
                }
            }
        }
        return instance;
    }

    /**
     * With a cached flag the callback runs at once on the calling thread; otherwise it runs later
     * on the main scheduler. Calls made while the first fetch is still pending each start a
     * request of their own.
     */
    public void fetchProvider(final Context context, final ProviderCallback callback) {
        if (grayScaleEnabled != null) {
            if (callback != null) {
                callback.onProviderResolved(resolveProvider(grayScaleEnabled));
            }
            return;
        }

        ApiProvider.getInstance(context)
                .fetchOneClickGrayScale()
                .subscribeOn(Schedulers.io())
                .observeOn(MainSchedulers.get())
                .subscribe(new Action1<OneClickGrayScale>() {
                    @Override
                    public void call(OneClickGrayScale scale) {
                        grayScaleEnabled = scale.mobEnabled;
                        Log.d("ThirdPartyLoginService", "fetchGrayScale success, mob_enabled=" + grayScaleEnabled);
                        if (callback != null) {
                            OneClickProvider provider = resolveProvider(grayScaleEnabled);
                            Log.d("ThirdPartyLoginService", "determined provider: " + provider);
                            callback.onProviderResolved(provider);
                        }
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        Log.e("ThirdPartyLoginService", "fetchGrayScale failed", throwable);
                        grayScaleEnabled = Boolean.FALSE;
                        if (callback != null) {
                            OneClickProvider provider = resolveProvider(false);
                            Log.d("ThirdPartyLoginService", "determined provider (fallback): " + provider);
                            callback.onProviderResolved(provider);
                        }
                    }
                });
    }


    /**
     * Example: flag true but FlyVerify disabled and Shanyan enabled gives SHANYAN; flag false
     * skips FlyVerify entirely.
     */
    private OneClickProvider resolveProvider(boolean mobEnabled) {
        // 灰度开启且 FlyVerify 可用时优先使用
        if (mobEnabled && flyVerifyProvider.isEnabled()) {
            return OneClickProvider.FLY_VERIFY;
        }

        // 否则回退到闪验
        if (shanyanProvider.isEnabled()) {
            return OneClickProvider.SHANYAN;
        }
        return OneClickProvider.NOT_SUPPORTED;
    }

    public StatusBar getFlyVerifyProvider() {
        return flyVerifyProvider;
    }

    public StatusBarV2 getShanyanProvider() {
        return shanyanProvider;
    }
}
