/*
 * Holds one photo album's id, name, optional cover image and image count.
 */
package com.velrator.goods.photo

import android.net.Uri

data class GoodsGalleryAlbum(
    val id: String,
    val name: String,
    val coverUri: Uri?,
    val count: Int
)
