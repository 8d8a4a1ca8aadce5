/*
 * A single-method interface, so a Kotlin lambda can serve as the upload result receiver.
 */
package com.solvilix.lib.networkexperience

fun interface UploadCallback {
    fun onObserved(result: ReliableNetworkUploadResult)
}
