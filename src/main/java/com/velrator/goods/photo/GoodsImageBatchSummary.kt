/*
 * Holds the counts reported once a batch of goods images has finished.
 */
package com.velrator.goods.photo

data class GoodsImageBatchSummary(
    val total: Int,
    val successCount: Int,
    val failedCount: Int,
)
