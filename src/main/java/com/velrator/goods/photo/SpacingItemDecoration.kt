/*
 * Adds the same spacing around every grid item.
 */
package com.velrator.goods.photo

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * 网格间距装饰
 */
internal class SpacingItemDecoration(private val spacing: Int) : RecyclerView.ItemDecoration() {
    override fun getItemOffsets(
        outRect: Rect,
        view: View,
        parent: RecyclerView,
        state: RecyclerView.State
    ) {
        // Every item gets spacing on all four sides, so gaps between neighbours are twice spacing
        // while the outer edges get it once.
        outRect.set(spacing, spacing, spacing, spacing)
    }
}
