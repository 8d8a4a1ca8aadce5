/*
 * Gathers the values for a ClickableSettingItem through chained setters and creates the item in
 * build. Each build call inflates a new view.
 */
package ui.settings

import android.content.Context

class ClickableSettingItemBuilder(private val context: Context) {
    private var label: String? = null
    private var info: String? = null
    /**
     * The divider is shown unless setDividerVisible(false) is called.
     */
    private var dividerVisible = true

    private var onClick: (() -> Unit)? = null

    fun setLabel(label: String): ClickableSettingItemBuilder {
        this.label = label
        return this
    }

    fun setInfo(info: String?): ClickableSettingItemBuilder {
        this.info = info
        return this
    }

    fun setDividerVisible(visible: Boolean): ClickableSettingItemBuilder {
        this.dividerVisible = visible
        return this
    }

    fun setOnClick(onClick: (() -> Unit)?): ClickableSettingItemBuilder {
        this.onClick = onClick
        return this
    }

    fun build(): ClickableSettingItem {
        // A missing label or info becomes an empty string. A null onClick is passed through, so
        // clicking only records tracking.
        return ClickableSettingItem(context, label ?: "", info ?: "", dividerVisible, onClick)
    }

}
