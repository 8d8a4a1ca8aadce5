package adview

import android.content.Context
import android.view.View
import com.velrator.goods.boot.AdSdkInitializer
import com.windmill.sdk.WindMillAd
import ui.settings.ClickableSettingItemBuilder
import ui.settings.SettingArea
import ui.settings.ToggleSettingItemBuilder

/**
 * 广告SDK聚合调试面板: whether the ad SDK has started and with which app id, and a switch for the
 * SDK's debug log (the boot starts it with the log off), as one section of the debug panel.
 */
object AdViewFactory {

    @JvmStatic
    fun create(context: Context): View {
        val ads = WindMillAd.sharedAds()
        val state = ClickableSettingItemBuilder(context)
            .setLabel("广告 SDK")
            .setInfo(if (AdSdkInitializer.sdkInitialized) "已初始化 ${ads.appId}" else "未初始化")
            .build()
        val debugLog = ToggleSettingItemBuilder(context)
            .setLabel("广告 SDK 调试日志")
            .setOnCheckedChange { ads.setDebugEnable(it) }
            .build()
        return SettingArea(context, "广告", arrayOf(state, debugLog)).view
    }
}
