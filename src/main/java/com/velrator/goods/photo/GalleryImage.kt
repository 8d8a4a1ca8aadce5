/*
 * Describes one stored image: row id, content uri, time added and bucket id.
 */
package com.velrator.goods.photo

import android.net.Uri

data class GoodsGalleryImage(
    val id: Long,
    val uri: Uri,
    val dateAdded: Long,
    val albumId: String
)
