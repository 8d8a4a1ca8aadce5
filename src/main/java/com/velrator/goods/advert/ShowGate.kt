package com.velrator.goods.advert

import java.util.concurrent.atomic.AtomicBoolean

/**
 * 展示闸门：同一时刻只允许一个展示请求，请求落定后闸门重新打开。
 */
class ShowGate {
    private val shown = AtomicBoolean(false)

    fun acquire(): ShowRequest? {
        return if (shown.compareAndSet(false, true)) ShowRequest() else null
    }

    fun allowsShow(adAllowed: Boolean, adFree: Boolean = false): Boolean {
        return adAllowed && !shown.get() && !adFree
    }

    inner class ShowRequest {
        private val claimed = AtomicBoolean(false)

        /**
         * A request settles only once. Settling reopens the gate, so the next acquire can succeed.
         */
        fun claim(): Boolean {
            if (!claimed.compareAndSet(false, true)) return false
            shown.set(false)
            return true
        }

        fun isClaimed(): Boolean = claimed.get()
    }
}
