package debugpanel

import android.content.Context
import android.content.Intent
import android.view.View
import com.solvilix.base.http.debug.HttpDebugView
import com.solvilix.biz.hotload.debug.TinkerDebugActivity
import ui.settings.ClickableSettingItemBuilder
import ui.settings.SettingArea
import ui.settings.SettingItem

/**
 * 聚合工具调试面板: the HTTP base-URL switch and the hot-patch test screen, as one section of the
 * debug panel.
 */
object DebugPanel {

    @JvmStatic
    fun create(context: Context): View {
        val http = object : SettingItem {
            override val view: View = HttpDebugView.getDebugView(context)
        }
        val tinker = ClickableSettingItemBuilder(context)
            .setLabel("Tinker 补丁测试")
            .setOnClick { context.startActivity(Intent(context, TinkerDebugActivity::class.java)) }
            .build()
        return SettingArea(context, "工具", arrayOf(http, tinker)).view
    }
}
