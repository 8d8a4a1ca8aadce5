/*
 * One page of gallery images, plus whether more images follow it.
 */
package com.velrator.goods.photo

data class GoodsGalleryPage(
    val images: List<GoodsGalleryImage>,
    val hasMore: Boolean
)
