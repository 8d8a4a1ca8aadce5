/*
 * Groups settings rows under a title. It inflates an area layout, sets the title, and appends each
 * item's view to the container in array order.
 */
package ui.settings

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import bizcore.R

class SettingArea(context: Context, title: String, settingItems: Array<SettingItem>)
    : SettingItem {

    private val rootView: View = LayoutInflater.from(context)
            .inflate(R.layout.biz_core_layout_settings_area, null)

    override val view: View
        get() = rootView

    private val titleView = view.findViewById<TextView>(R.id.tv_title)
    private val container = view.findViewById<LinearLayout>(R.id.container)

    init {
        titleView.text = title
        // A view can have only one parent, so Android throws if an item whose view is already
        // attached elsewhere is added here.
        for (item in settingItems) {
            container.addView(item.view)
        }
    }
}
