/*
 * Starts the WindMill ad SDK once privacy is accepted. It passes a controller that denies app-list
 * and location use but allows Android ID and OAID. The OAID arrives separately through
 * initWhenOAIDReady and is stored in a volatile field that getDevOaid reads each time it is
 * called, so the value current at that moment is returned. The init outcome is published through
 * the shared initState deferred and the sdkInitialized flag, which other code can await or poll.
 */
package com.velrator.goods.boot

import android.content.Context
import com.windmill.sdk.WMAdConfig
import com.windmill.sdk.WMCustomController
import com.windmill.sdk.WindMillAd
import kotlinx.coroutines.CompletableDeferred
import startup.Initializer

class AdSdkInitializer : Initializer {

    companion object {

        @Volatile
        var sdkInitialized = false
            private set

        /**
         * A CompletableDeferred completes only once; later complete calls return false and keep
         * the first result.
         */
        val initState = CompletableDeferred<Boolean>()
    }

    @Volatile
    private var oaid: String? = null

    override fun initWhenOAIDReady(context: Context, oaid: String?) {
        this.oaid = oaid
    }

    override fun initWhenPrivacyAccepted(context: Context) {
        val ad = WindMillAd.sharedAds().apply {
            setDebugEnable(false)
            setPersonalizedAdvertisingOn(true)
        }
        ad.startWithAppId(
            context.applicationContext,
            "YOUR_WINDMILL_APP_ID",
            WMAdConfig.Builder().customController(object : WMCustomController() {
                override fun isCanUseAppList(): Boolean = false

                override fun isCanUseLocation(): Boolean = false

                override fun isCanUseAndroidId(): Boolean = true

                override fun getDevOaid(): String? = oaid

                override fun isCanUseOaid(): Boolean = true
            }).build(),
            AdInitListener()
        )
    }

    class AdInitListener : WindMillAd.WindMillAdInitListener {
        override fun onInitFailed(code: Int, message: String?) {
            initState.complete(false)
        }

        override fun onInitSuccess() {
            // complete returns true only for the first completion, so the flag stays false if a
            // failure settled the deferred first.
            if (initState.complete(true)) {
                sdkInitialized = true
            }
        }
    }

}
