/*
 * Builds the splash-screen configuration and turns it into a startup Initializer. The config lists
 * two splash ads in order. It runs skeleton boot init when privacy is first agreed and checks for
 * a pending hot update as the abnormal-start case. It then picks the next screen from the splash
 * result. The private functions are passed as function references, so the splash framework calls
 * them later with its own activity.
 */
package com.velrator.goods.boot

import account.AccountNavigator
import android.app.Activity
import android.app.Application
import android.content.Intent
import com.solvilix.biz.advert.splash.SolvilixAd
import com.solvilix.biz.hotload.ui.HotLoadActivity
import com.solvilix.biz.skeleton.boot.SkeletonBootHelper
import com.solvilix.core.splash.SplashResult
import com.solvilix.core.splash.SplashActivity
import com.solvilix.core.splash.SplashConfig
import com.velrator.goods.advert.GoodsToBidSplashAd
import com.velrator.goods.home.GoodsHomeActivity
import hotload.HotLoadChecker
import service.ServiceLocator
import startup.Initializer
import statusbar.StatusBarStyler

object GoodsSplashUtil {

    private fun buildConfig(): SplashConfig {
        return SplashConfig(
            navigationTarget = ::navigate,
            ads = listOf(SolvilixAd(), GoodsToBidSplashAd()),
            onPrivacyFirstAgreed = {
                SkeletonBootHelper.getInstance().init(it)
            },
            abnormalStartChecker = ::checkAbnormalStart
        )
    }

    @JvmStatic
    fun createInitializer(application: Application): Initializer {
        return buildConfig().toInitializer()
    }

    /**
     * Returns a HotLoadActivity intent when a hot update is needed; returning null lets the normal
     * start continue.
     */
    private fun checkAbnormalStart(activity: Activity): Intent? {
        // 热更新重启
        return if (HotLoadChecker.needHotLoad(activity)) {
            Intent(activity, HotLoadActivity::class.java)
        } else {
            null
        }
    }

    private fun navigate(result: SplashResult, activity: SplashActivity): Intent {
        // Success and Failed both go home, so a failed splash does not block the user. Only
        // NeedLogin routes to the single-login screen taken from the AccountNavigator service.
        return when (result) {
            SplashResult.Success -> homeIntent(activity)
            is SplashResult.Failed -> homeIntent(activity)
            SplashResult.NeedLogin -> ServiceLocator.getInstance().getService(AccountNavigator::class.java)
                .getSingleLoginIntent(activity)
        }
    }

    private fun homeIntent(activity: SplashActivity): Intent {
        // The status bar is styled on the splash activity just before leaving for home; the login
        // path skips this.
        StatusBarStyler.style(activity)
        return GoodsHomeActivity.createIntent(activity)
    }
}
