/*
 * Inflates a settings row with a label, a switch and an optional divider. Each change of the
 * switch is reported first to the optional callback, then to the analytics tracker.
 */
package ui.settings

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import bizcore.R
import com.sensorsdata.analytics.android.autotrack.aop.SensorsDataAutoTrackHelper

class ToggleSettingItem(context: Context, label: String, checked: Boolean,
                        dividerVisible: Boolean,
                        private var onCheckedChange: ((Boolean) -> Unit)?): SettingItem {

    override val view: View = LayoutInflater.from(context).inflate(R.layout.biz_core_layout_settings_item_toggle, null)

    private val labelView: TextView = view.findViewById(R.id.id_setting_tv_label)
    private val switchView: SwitchCompat = view.findViewById(R.id.id_setting_switch)
    private val dividerView: View = view.findViewById(R.id.id_setting_divider)

    init {
        labelView.text = label
        dividerView.visibility = if (dividerVisible) View.VISIBLE else View.GONE
        // The listener is cleared before the initial state is applied and attached only
        // afterwards. This way, setting the starting value fires neither the callback nor
        // tracking.
        switchView.setOnCheckedChangeListener(null)
        switchView.isChecked = checked
        // Fires for each later change of the switch and passes the new checked state.
        switchView.setOnCheckedChangeListener { buttonView, isChecked ->
            onCheckedChange?.invoke(isChecked)
            SensorsDataAutoTrackHelper.trackViewOnClick(buttonView)
        }
    }

}
