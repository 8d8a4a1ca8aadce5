/*
 * An OkHttp event listener for a probe call. callStart records the start time and reports the URL;
 * then callEnd or callFailed builds a RequestInfo from that start time and the current time,
 * adding an error only on failure.
 */
package com.solvilix.core.apm.network.detect.eventlistener

import androidx.annotation.Keep
import java.io.IOException
import okhttp3.Call
import okhttp3.EventListener

/**
 * Times one probe call from callStart to callEnd (or callFailed) and hands the result to the
 * callback.
 */
class DetectEventListener(private val callback: DetectCallback) : EventListener() {

    interface DetectCallback {
        fun onRequestStarted(url: String)
        fun onRequestCompleted(info: RequestInfo)
    }

    @Keep
    data class ErrorInfo(val errorMessage: String?)

    @Keep
    data class RequestInfo(
        val url: String,
        val callStartTime: Long,
        val callEndTime: Long,
        val errorInfo: ErrorInfo?
    )

    /**
     * Wall-clock milliseconds shared by this listener's callbacks; the cost is callEndTime minus
     * this, e.g. 1000 to 1250 gives 250 ms.
     */
    private var callStartTime = 0L

    override fun callStart(call: Call) {
        callStartTime = System.currentTimeMillis()
        callback.onRequestStarted(call.request().url.toString())
    }

    override fun callEnd(call: Call) {
        callback.onRequestCompleted(
            RequestInfo(call.request().url.toString(), callStartTime, System.currentTimeMillis(), null)
        )
    }

    /**
     * An IOException without a message reports its class name instead, e.g.
     * SocketTimeoutException, so errorMessage is not null here.
     */
    override fun callFailed(call: Call, ioe: IOException) {
        callback.onRequestCompleted(
            RequestInfo(
                call.request().url.toString(), callStartTime, System.currentTimeMillis(),
                ErrorInfo(ioe.message ?: ioe.javaClass.simpleName)
            )
        )
    }
}
