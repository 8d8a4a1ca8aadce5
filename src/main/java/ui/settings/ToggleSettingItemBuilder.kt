/*
 * Gathers the label, initial checked state and change callback through chained setters, then
 * creates a ToggleSettingItem in build.
 */
package ui.settings

import android.content.Context

class ToggleSettingItemBuilder(private val context: Context) {
    private var label: String? = null
    /**
     * The switch starts unchecked unless setChecked(true) is called.
     */
    private var checked = false
    private var dividerVisible = true

    private var onCheckedChange: ((Boolean) -> Unit)? = null

    fun setLabel(label: String): ToggleSettingItemBuilder {
        this.label = label
        return this
    }

    fun setChecked(checked: Boolean): ToggleSettingItemBuilder {
        this.checked = checked
        return this
    }

    fun setOnCheckedChange(onCheckedChange: ((Boolean) -> Unit)?): ToggleSettingItemBuilder {
        this.onCheckedChange = onCheckedChange
        return this
    }

    fun build(): ToggleSettingItem {
        // A missing label becomes an empty string. A null callback still lets the switch toggle,
        // but only tracking is recorded.
        return ToggleSettingItem(context, label ?: "", checked, dividerVisible, onCheckedChange)
    }

}
