/*
 * Reports the SDK as always disabled, with getInfo always returning null.
 */
package com.solvilix.biz.app.sdk.about

object AboutSdk {
    class Info

    fun isEnabled(): Boolean {

        return false
    }

    fun getInfo(): Info? {

        return null
    }
}
