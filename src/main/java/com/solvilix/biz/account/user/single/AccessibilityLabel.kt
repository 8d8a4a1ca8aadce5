/*
 * Builds an accessibility delegate that lets the platform fill in the node info first and then
 * replaces its text with a fixed label.
 */
package com.solvilix.biz.account.user.single

import android.view.View
import android.view.accessibility.AccessibilityNodeInfo

/**
 * 返回把 label 作为宿主 View 文本播报的无障碍代理
 */
fun createLabelDelegate(label: String): View.AccessibilityDelegate {
    return object : View.AccessibilityDelegate() {
        override fun onInitializeAccessibilityNodeInfo(
            host: View,
            info: AccessibilityNodeInfo,
        ) {
            super.onInitializeAccessibilityNodeInfo(host, info)
            // Set after the super call so the default text cannot overwrite the label.
            info.text = label
        }
    }
}
