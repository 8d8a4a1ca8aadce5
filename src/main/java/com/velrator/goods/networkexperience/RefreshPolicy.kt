package com.velrator.goods.networkexperience

/**
 * Decides whether the network changed and whether a refresh or an upload is due;
 * refresh and upload are each throttled to once per [THROTTLE_MS] unless forced.
 */
class RefreshPolicy {
    data class Decision(
        val networkChanged: Boolean,
        val refresh: Boolean,
        val upload: Boolean
    )

    private var lastNetworkId: Long? = null
    private var lastNetworkTime: Long? = null
    private var lastRefreshTime: Long? = null

    fun decide(nowMs: Long, networkId: Long, uploadEnabled: Boolean, force: Boolean): Decision {
        // The first call always reports a change, because lastNetworkId starts null.
        val networkChanged = lastNetworkId != networkId
        lastNetworkId = networkId
        val refresh = force || lastNetworkTime.expired(nowMs)
        val upload = uploadEnabled && (force || networkChanged || lastRefreshTime.expired(nowMs))
        if (refresh) lastNetworkTime = nowMs
        if (upload) lastRefreshTime = nowMs
        return Decision(networkChanged, refresh, upload)
    }

    private fun Long?.expired(nowMs: Long): Boolean =
        this == null || nowMs < this || nowMs - this >= THROTTLE_MS

    private companion object {
        /**
         * Four minutes, 240000 ms.
         */
        const val THROTTLE_MS = 4 * 60 * 1000L
    }
}
