/*
 * Hands out image indices from 0 until total so that at most batchSize are outstanding at once,
 * and tallies each submitted success or failure. nextBatch moves indices into pending,
 * submitResult moves them into completed, and the accepted result that completes the last index
 * carries the summary. cancel stops both, and every method is synchronized on the instance.
 */
package com.velrator.goods.photo

class GoodsImageBatcher(
    private val total: Int,
    private val batchSize: Int,
) {
    private var nextIndex = 0
    private var successCount = 0
    private var failedCount = 0
    private var cancelled = false
    private var finished = false
    private val pending = linkedSetOf<Int>()
    private val completed = linkedSetOf<Int>()

    init {
        require(total > 0)
        require(batchSize > 0)
    }

    @Synchronized
    fun nextBatch(): List<Int> {
        if (cancelled || finished) {
            return emptyList()
        }
        val result = mutableListOf<Int>()
        // Tops pending back up to batchSize rather than issuing a fixed block: with total 5 and
        // batchSize 2, the first call gives [0, 1]; after index 0 is submitted, the next gives
        // [2].
        while (pending.size < batchSize && nextIndex < total) {
            result.add(nextIndex)
            pending.add(nextIndex)
            nextIndex += 1
        }
        return result.toList()
    }

    @Synchronized
    fun submitResult(index: Int, success: Boolean): GoodsImageBatchTransition {
        // Indices that were never issued, were already submitted, or arrive after cancel or finish
        // are rejected without changing any count.
        if (cancelled || finished || !pending.contains(index) || !completed.add(index)) {
            return GoodsImageBatchTransition(false, null)
        }
        pending.remove(index)
        if (success) {
            successCount += 1
        } else {
            failedCount += 1
        }
        if (completed.size != total) {
            return GoodsImageBatchTransition(true, null)
        }
        finished = true
        return GoodsImageBatchTransition(
            accepted = true,
            summary = GoodsImageBatchSummary(total, successCount, failedCount),
        )
    }

    @Synchronized
    fun cancel() {
        cancelled = true
        pending.clear()
    }
}
