/*
 * Shows gallery images as tiles in a RecyclerView and marks selected ones with a dim overlay and a
 * numbered round badge. Selection state is not stored here: each bind asks the selectedOrder
 * callback for the image's order, and a click only reports the image's uri to onClick, so a tile
 * changes only when it is rebound. Images arrive through appendImages for further pages or
 * replaceImages for a new list. Stable ids taken from MediaStore row ids let RecyclerView keep
 * item identity across changes.
 */
package com.velrator.goods.photo

import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.sensorsdata.analytics.android.autotrack.aop.SensorsDataAutoTrackHelper
import com.solvilix.biz.common.glide.GlideHelper

/**
 * maxSelectable only feeds the spoken description; selectedOrder yields a positive order for a
 * selected uri, and anything else counts as unselected.
 */
internal class ImageGridAdapter(
    private val maxSelectable: Int,
    private val selectedOrder: (Uri) -> Int,
    private val onClick: (Uri) -> Unit
) : RecyclerView.Adapter<ImageViewHolder>() {

    private val images = mutableListOf<GoodsGalleryImage>()

    init {
        // Item ids are MediaStore row ids from getItemId, so they follow the image rather than its
        // position.
        setHasStableIds(true)
    }

    /**
     * Adds a page at the end and notifies only the inserted range; an empty page is ignored, so no
     * empty insert event is sent.
     */
    fun appendImages(newImages: List<GoodsGalleryImage>) {
        if (newImages.isEmpty()) return
        val startPosition = images.size
        images.addAll(newImages)
        notifyItemRangeInserted(startPosition, newImages.size)
    }

    /**
     * Swaps the whole list with a full refresh, since old and new lists are not compared.
     */
    fun replaceImages(newImages: List<GoodsGalleryImage>) {
        images.clear()
        images.addAll(newImages)
        notifyDataSetChanged()
    }

    /**
     * Builds a new set of the loaded ids on each call.
     */
    fun getImageIds(): Set<Long> = images.mapTo(HashSet()) { it.id }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ImageViewHolder {
        val context = parent.context
        val screenWidth = context.resources.displayMetrics.widthPixels
        // Tile height is a third of the screen width; for example, 1080 px gives 360 px tiles. The
        // width follows the grid cell.
        val itemSize = screenWidth / 3

        val itemContainer = FrameLayout(context).apply {
            layoutParams = RecyclerView.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                itemSize
            )
            // The container takes focus and clicks itself; its listener is set at bind time.
            isClickable = true
            isFocusable = true
        }

        val imageView = ImageView(context).apply {
            scaleType = ImageView.ScaleType.CENTER_CROP
            setBackgroundColor(0xFFE9E6E2.toInt())
            importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
        }
        // -1 is MATCH_PARENT, so the image fills the tile and the overlay above it covers the same
        // area.
        itemContainer.addView(imageView, FrameLayout.LayoutParams(-1, -1))

        val selectedOverlay = View(context).apply {
            setBackgroundColor(0x26000000)
            visibility = View.GONE
            importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
        }
        itemContainer.addView(selectedOverlay, FrameLayout.LayoutParams(-1, -1))

        val badge = TextView(context).apply {
            textSize = 13f
            gravity = Gravity.CENTER
            setTextColor(0xFFFFFFFF.toInt())
            importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
        }
        // Badge is a 28 dp circle pinned to the top-end corner with 8 dp margins.
        val badgeSize = context.dpToPx(28)
        itemContainer.addView(
            badge,
            FrameLayout.LayoutParams(badgeSize, badgeSize).apply {
                gravity = Gravity.TOP or Gravity.END
                topMargin = context.dpToPx(8)
                marginEnd = context.dpToPx(8)
            }
        )

        return ImageViewHolder(itemContainer, imageView, selectedOverlay, badge)
    }

    override fun onBindViewHolder(holder: ImageViewHolder, position: Int) {
        val image = images[position]
        // Queried on each bind, so the badge reflects the owner's selection at the time the tile
        // is bound.
        val selectedOrder = this.selectedOrder.invoke(image.uri)

        // The placeholder uses the same color as the image view background, so unloaded tiles look
        // the same as empty ones.
        GlideHelper.wrap(Glide.with(holder.imageView))
            .into(holder.imageView)
            .load(image.uri)
            .placeholder(ColorDrawable(0xFFE9E6E2.toInt()))
            .animate(false)
            .centerCrop()
            .start()

        // Every state is set in both branches because holders are reused; order 2 shows the
        // overlay and the badge "2", while order 0 hides the overlay and clears the text.
        holder.selectedOverlay.visibility = if (selectedOrder > 0) View.VISIBLE else View.GONE
        holder.badge.text = if (selectedOrder > 0) selectedOrder.toString() else ""
        holder.badge.background = createSelectionBackground(holder.itemView, selectedOrder > 0)
        holder.itemView.isSelected = selectedOrder > 0
        holder.itemView.contentDescription = if (selectedOrder > 0) {
            "照片，已选择，第 $selectedOrder 张，最多 $maxSelectable 张"
        } else {
            "照片，未选择，点按选择"
        }
        // Replaced on each bind so the listener captures this position's uri; it reports the click
        // first, then records it for analytics.
        holder.itemView.setOnClickListener {
            onClick(image.uri)
            SensorsDataAutoTrackHelper.trackViewOnClick(it)
        }
    }

    /**
     * Cancels any pending load on this view so a recycled tile does not receive a late image from
     * its old position.
     */
    override fun onViewRecycled(holder: ImageViewHolder) {
        Glide.with(holder.imageView).clear(holder.imageView)
        super.onViewRecycled(holder)
    }

    override fun getItemCount(): Int = images.size

    override fun getItemId(position: Int): Long = images[position].id

    /**
     * A new drawable is built per bind: a solid dark fill when selected, translucent black
     * otherwise, both with a 1 dp white ring.
     */
    private fun createSelectionBackground(itemView: View, selected: Boolean): GradientDrawable {
        return GradientDrawable().apply {
            shape = GradientDrawable.OVAL
            setColor(if (selected) 0xFF64483D.toInt() else 0x66000000)
            setStroke(itemView.context.dpToPx(1), 0xFFFFFFFF.toInt())
        }
    }

    companion object
}
