/*
 * Keeps the image, overlay and badge views created by the adapter, so binding needs no view
 * lookups.
 */
package com.velrator.goods.photo

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

internal class ImageViewHolder(
    itemView: View,
    val imageView: ImageView,
    val selectedOverlay: View,
    val badge: TextView
) : RecyclerView.ViewHolder(itemView)
