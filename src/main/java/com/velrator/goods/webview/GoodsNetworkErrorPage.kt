/*
 * Supplies the WebView's network error page: it inflates the layout, switches the retry button
 * between idle and retrying, and while the page is shown recolors the window's navigation bar to
 * match it. bind saves the bar's original color, light flag and contrast setting in
 * navigationBarState the first time, and reset writes them back and clears the field, so the next
 * bind captures a fresh original. On API levels below O the bar is left alone and nothing is saved
 * or restored.
 */
package com.velrator.goods.webview

import android.os.Build
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.TextView

import com.sensorsdata.analytics.android.autotrack.aop.SensorsDataAutoTrackHelper
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented
import com.velrator.goods.R

import browser.ErrorPageProvider

class GoodsNetworkErrorPage(private val window: Window) : ErrorPageProvider {
    private var navigationBarState: NavigationBarState? = null

    /**
     * attachToRoot is false, so the caller adds the returned view to parent.
     */
    override fun createView(parent: ViewGroup): View =
        LayoutInflater.from(parent.context).inflate(R.layout.view_goods_network_error, parent, false)

    override fun canRetry(): Boolean = true

    override fun showRetrying(errorPage: View) {
        updateRetryButton(errorPage, retrying = true)
    }

    /**
     * A click runs the refresh first and then reports the click to analytics.
     */
    override fun bind(errorPage: View, failingUrl: String?, refreshAction: Runnable) {
        applyNavigationBarStyle(errorPage)
        updateRetryButton(errorPage, retrying = false)
        errorPage.findViewById<View>(R.id.goods_network_retry).setOnClickListener {
            refreshAction.run()
            track(it)
        }
    }

    override fun reset(errorPage: View) {
        updateRetryButton(errorPage, retrying = false)
        // Clearing the listener stops a reset page from firing the old refresh action.
        errorPage.findViewById<View>(R.id.goods_network_retry).setOnClickListener(null)
        // Restore the navigation bar as it was before the error page was shown
        navigationBarState?.let { state ->
            window.navigationBarColor = state.color
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val flags = View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR
                // Only the light-navigation bit is cleared and the saved bit ORed back, so other
                // system UI flags are kept; a saved value of 0 leaves the light flag off.
                window.decorView.systemUiVisibility =
                    (window.decorView.systemUiVisibility and flags.inv()) or state.lightStyle
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // contrast is null when it was saved below Q, so nothing is restored there.
                state.contrast?.let { window.isNavigationBarContrastEnforced = it }
            }
            navigationBarState = null
        }
    }

    @SensorsDataInstrumented
    private fun track(view: View) {
        SensorsDataAutoTrackHelper.trackViewOnClick(view)
    }

    /**
     * Keeps the button, its label and the spinner in step: retrying disables the button, shows the
     * retrying text and makes the progress view visible.
     */
    private fun updateRetryButton(errorPage: View, retrying: Boolean) {
        errorPage.findViewById<View>(R.id.goods_network_retry).isEnabled = !retrying
        errorPage.findViewById<TextView>(R.id.goods_network_retry_label).setText(
            if (retrying) R.string.goods_network_retrying else R.string.goods_network_retry,
        )
        errorPage.findViewById<View>(R.id.goods_network_retry_progress).visibility =
            if (retrying) View.VISIBLE else View.GONE
    }

    private fun applyNavigationBarStyle(errorPage: View) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        // Remember the original style only once, so it can be restored later
        if (navigationBarState == null) {
            navigationBarState = NavigationBarState(
                color = window.navigationBarColor,
                lightStyle = window.decorView.systemUiVisibility and View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR,
                contrast = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    window.isNavigationBarContrastEnforced
                } else {
                    null
                },
            )
        }
        window.navigationBarColor = errorPage.resources.getColor(
            R.color.goods_network_background,
            errorPage.context.theme,
        )
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            window.decorView.systemUiVisibility = window.decorView.systemUiVisibility or
                View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            window.isNavigationBarContrastEnforced = false
        }
    }

    private data class NavigationBarState(
        val color: Int,
        val lightStyle: Int,
        val contrast: Boolean?,
    )
}
