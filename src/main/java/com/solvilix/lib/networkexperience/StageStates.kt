/*
 * Collects stage timings for one request until a terminal result is set. Every access is
 * synchronized on the instance, so recording from several threads stays consistent.
 */
package com.solvilix.lib.networkexperience

// Once a result is recorded, further results and stage timings are rejected.
class StageStates {
    private val stageTimings = mutableMapOf<RequestStage, StageRecord>()

    var result: TerminalResult? = null
        @Synchronized get
        private set

    @Synchronized
    fun tryRecordResult(result: TerminalResult): Boolean {
        // The first result wins; later calls return false and leave it unchanged.
        if (this.result != null) return false
        this.result = result
        return true
    }

    @Synchronized
    fun tryRecordStage(
        stage: RequestStage,
        timing: StageRecord,
    ): Boolean {
        if (result != null) return false
        // Recording the same stage again before a result is set overwrites the earlier timing.
        stageTimings[stage] = timing
        return true
    }

    @Synchronized
    fun getStageTiming(stage: RequestStage): StageRecord? = stageTimings[stage]
}
