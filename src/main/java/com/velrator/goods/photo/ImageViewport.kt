/*
 * Rectangle given by its left, top, width and height; isValid requires finite values and positive
 * width and height.
 */
package com.velrator.goods.photo

data class GoodsImageViewport(
    val left: Float,
    val top: Float,
    val width: Float,
    val height: Float
) {
    fun isValid(): Boolean {
        return left.isFinite() &&
            top.isFinite() &&
            width.isFinite() &&
            height.isFinite() &&
            width > 0f &&
            height > 0f
    }
}
