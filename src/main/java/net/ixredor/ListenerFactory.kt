/*
 * Builds an OkHttp EventListener.Factory that gives each call EventListener.NONE unless isApiHost
 * accepts the call's host. The experiment name is captured when the factory is made and picks
 * ApmMetrics or TimingEventListener. The random strategy, null and unknown names fall back to
 * defaultListener.
 */
package net.ixredor

import okhttp3.Call
import okhttp3.EventListener

class ListenerFactory {
    fun factoryFor(experimentName: String?): EventListener.Factory {
        return EventListener.Factory { call ->
            listenerForCall(experimentName, call)
        }
    }

    private fun listenerForCall(experimentName: String?, call: Call): EventListener {
        return if (isApiHost(call)) listenerFor(experimentName) else EventListener.NONE
    }

    private fun listenerFor(experimentName: String?): EventListener {
        return when (experimentName) {
            EXPERIMENT_RANDOM -> defaultListener()
            EXPERIMENT_PROGRESS_TREE -> ApmMetrics()
            EXPERIMENT_PERIOD -> TimingEventListener()
            else -> defaultListener()
        }
    }

    // Picks one of the two listeners by the parity of the current time.
    private fun defaultListener(): EventListener {
        // A call starting at a millisecond count ending in 7 gets TimingEventListener; one ending
        // in 4 gets ApmMetrics.
        return if (System.currentTimeMillis() % 2L == 1L) TimingEventListener() else ApmMetrics()
    }

    companion object ListenerFactoryCompanion {
        private const val EXPERIMENT_RANDOM = "strategy_random"
        private const val EXPERIMENT_PROGRESS_TREE = "strategy_progress_tree"
        private const val EXPERIMENT_PERIOD = "strategy_period"
    }
}
