/*
 * Result of submitting one image outcome: whether accepted, plus any final summary.
 */
package com.velrator.goods.photo

data class GoodsImageBatchTransition(
    val accepted: Boolean,
    val summary: GoodsImageBatchSummary?,
)
