/*
 * Contract for any settings row or group: it supplies one View to place in a layout.
 */
package ui.settings

import android.view.View

interface SettingItem {
    val view: View
}
