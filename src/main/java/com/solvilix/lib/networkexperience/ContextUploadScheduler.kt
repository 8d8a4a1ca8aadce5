/*
 * Runs per-context upload work on a background executor, with at most one queued or running task
 * per context ID. A task looks up the context and clears the buffer when there is none. Otherwise
 * it prepares the context and triggers an upload only when preparation throttles. The inFlight map
 * is the state shared between schedule and the task: schedule sets it before submitting, and it is
 * cleared when the task ends or submission fails.
 */
package com.solvilix.lib.networkexperience

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executor
import java.util.concurrent.Executors

internal class ContextUploadScheduler(
    private val context: (String) -> NetworkFeedbackTriggerContext?,
    private val prepareContext: (NetworkFeedbackTriggerContext) -> PrepareResult,
    private val resetBuffer: () -> Unit,
    private val triggerUpload: () -> Unit,
    private val executor: Executor =
        Executors.newSingleThreadExecutor { runnable ->
            Thread(runnable, "feedback-network-context").apply {
                isDaemon = true
            }
        },
) {
    // Keys are context IDs with a task queued or running; the Boolean value is never read.
    private val inFlight = ConcurrentHashMap<String, Boolean>()

    fun schedule(contextId: String) {
        // 同一个 contextId 的任务尚未结束时不重复提交。
        if (inFlight.putIfAbsent(contextId, true) != null) {
            return
        }

        try {
            executor.execute { runContextTask(contextId) }
        } catch (exception: RuntimeException) {
            // Clearing the flag lets a later schedule call for the same ID retry after the
            // executor rejects the task.
            inFlight.remove(contextId)
        }
    }

    private fun runContextTask(contextId: String) {
        try {
            val context = context.invoke(contextId)
            // 没有可用上下文时清空缓冲区并结束。
            if (context == null) {
                resetBuffer.invoke()
                return
            }

            val result = prepareContext.invoke(context)
            if (result.outcome is Decision.Throttle) {
                try {
                    // 准备结果对应的 contextId 与本次不同时，再准备一次。
                    if (result.contextId != contextId) {
                        prepareContext.invoke(context)
                    }
                } finally {
                    // 无论上面是否抛出，都要触发上传。
                    triggerUpload.invoke()
                }
            }
        } catch (exception: Exception) {
            // 异常被忽略，不向调用方传播。
        } catch (error: LinkageError) {
            // 链接错误同样被忽略。
        } finally {
            inFlight.remove(contextId)
        }
    }
}
