/*
 * Inflates one clickable settings row, fills in the label and info text, and shows or hides the
 * divider. Each click goes first to the optional callback, then to the analytics click tracker.
 */
package ui.settings

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import bizcore.R
import com.sensorsdata.analytics.android.autotrack.aop.SensorsDataAutoTrackHelper

open class ClickableSettingItem(context: Context, label: String, info: String, dividerVisible: Boolean,
                           private val onClick: (() -> Unit)?): SettingItem {

    override val view: View = LayoutInflater.from(context).inflate(R.layout.biz_core_layout_settings_item_clickable, null)

    private val labelView: TextView = view.findViewById(R.id.id_setting_tv_label)
    private val infoView: TextView = view.findViewById(R.id.id_setting_tv_info)
    private val dividerView: View = view.findViewById(R.id.id_setting_divider)

    init {
        labelView.text = label
        infoView.text = info
        dividerView.visibility = if (dividerVisible) View.VISIBLE else View.GONE
        // The listener is attached even when onClick is null, so clicks are still tracked.
        view.setOnClickListener { clicked ->
            onClick?.invoke()
            SensorsDataAutoTrackHelper.trackViewOnClick(clicked)
        }
        // With no callback, the info text loses all its compound drawables.
        if (onClick == null) {
            infoView.setCompoundDrawables(null, null, null, null)
        }
    }

    /**
     * Exposes the info TextView so callers can change it after the row is built.
     */
    fun getInfoView(): TextView = infoView

}
