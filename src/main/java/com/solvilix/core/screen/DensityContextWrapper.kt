/*
 * Wraps a Context so that its resources report a density at which the screen width equals scale
 * units, and sizes in dp then grow with the screen. The altered Resources are built once, on first
 * access, from the base metrics and a copy of the base configuration.
 */
package com.solvilix.core.screen

import android.content.Context
import android.content.ContextWrapper
import android.content.res.Configuration
import android.content.res.Resources
import android.util.DisplayMetrics

class DensityContextWrapper private constructor(
        context: Context,
        private val scale: Float
) : ContextWrapper(context) {

    override fun getResources(): Resources = wrappedResources

    // Resources whose density maps the screen width onto `scale` units.
    private val wrappedResources: Resources by lazy {
        super.getResources().run {
            val screenWidth = displayMetrics.widthPixels
            // For example, a screen 1080 pixels wide with scale 360 gives density 3.0 and
            // densityDpi 160 × 3.0 = 480.
            val resolvedDensity = screenWidth / scale
            val metric = DisplayMetrics().apply {
                setTo(displayMetrics)
                density = resolvedDensity
                scaledDensity = resolvedDensity
                densityDpi = (DisplayMetrics.DENSITY_DEFAULT * resolvedDensity).toInt()
            }
            val config = Configuration(configuration)
            Resources(assets, metric, config)
        }
    }

    companion object Factory {

        fun wrap(base: Context, scale: Float): Context = DensityContextWrapper(base, scale)

        /**
         * The scale is the design width from ScaleProvider's config for the base context.
         */
        fun wrapWithDefaultScale(base: Context): Context = wrap(base,
                ScaleProvider.instance.getConfig(base).getDesignWidth()
        )
    }
}
