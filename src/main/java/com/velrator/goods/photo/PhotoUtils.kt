/*
 * Small view helpers for dp-to-pixel conversion and rounded background drawables, either filled or
 * outline-only.
 */
package com.velrator.goods.photo

import android.content.Context
import android.graphics.drawable.GradientDrawable

/**
 * Truncates toward zero; 1 dp at density 2.75 gives 2 px, and at density 0.75 it gives 0.
 */
internal fun Context.dpToPx(dp: Int): Int =
    (dp * resources.displayMetrics.density).toInt()

internal fun createRoundedDrawable(color: Int, radius: Float): GradientDrawable {
    return GradientDrawable().apply {
        setColor(color)
        cornerRadius = radius
    }
}

internal fun createRoundedStrokeDrawable(color: Int, radius: Float, strokeWidth: Int): GradientDrawable {
    return GradientDrawable().apply {
        // Transparent fill, so only the stroke shows.
        setColor(0)
        cornerRadius = radius
        setStroke(strokeWidth, color)
    }
}
