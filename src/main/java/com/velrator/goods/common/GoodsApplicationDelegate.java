/*
 * Delegate that creates a GoodsSkeletonApp when the base context is attached, then forwards
 * onCreate to it, so the skeleton's boot setup runs inside the hot-load host lifecycle.
 * onBaseContextAttached must run before onCreate, because onCreate uses the skeleton created
 * there. After boot, the skeleton calls dispatchPostBootloaderLoaded, which routes to the
 * overridable onPostBootloaderLoaded hook. That hook is empty here.
 */
package com.velrator.goods.common;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import androidx.annotation.Keep;

import com.solvilix.biz.hotload.host.HotLoadApplicationDelegate;

@Keep
public class GoodsApplicationDelegate extends HotLoadApplicationDelegate {

    private GoodsSkeletonApp mSkeleton;

    public GoodsApplicationDelegate(Application application, int version, boolean installOnVersionUpgrade, long bootApkModifyTimeOffset, long hotloadApkModifyTimeOffset, Intent bootLoadActivity) {
        super(application, version, installOnVersionUpgrade, bootApkModifyTimeOffset, hotloadApkModifyTimeOffset, bootLoadActivity);
    }

    /**
     * Package-private and final, so only code in this package, such as the skeleton's onCreated,
     * can fire the hook. Subclasses customize the behaviour by overriding onPostBootloaderLoaded
     * instead.
     */
    final void dispatchPostBootloaderLoaded(Application application) {
        onPostBootloaderLoaded(application);
    }

    protected void onPostBootloaderLoaded(Application application) {
    }

    @Override
    public void onBaseContextAttached(Context context) {
        super.onBaseContextAttached(context);

        mSkeleton = new GoodsSkeletonApp(getApplication(), this);
        mSkeleton.onBaseContextAttached(context);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        mSkeleton.onCreate();
    }
}
