/*
 * Times the phases of a call as MetricTimers tagged "okhttp". Each phase has a start callback that
 * creates a timer in its own field and an end callback that finishes it. callFailed and
 * connectFailed attach the IOException before finishing. Every field holds one timer, so an
 * instance keeps state for a single call, and ListenerFactory's factory supplies a new instance
 * per call.
 */
package net.ixredor

import app.monitor.SentryReporter
import metrics.MetricTimer
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Proxy
import okhttp3.Call
import okhttp3.Connection
import okhttp3.EventListener
import okhttp3.Handshake
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.Response

class TimingEventListener : EventListener() {
    /**
     * Spans callStart to callEnd or callFailed. It stays null if callStart never ran, so the ?.
     * calls in the end callbacks then do nothing.
     */
    private var totalTimer: MetricTimer? = null

    private var dnsTimer: MetricTimer? = null

    private var connectTimer: MetricTimer? = null

    private var connectionTimer: MetricTimer? = null

    private var secureConnectTimer: MetricTimer? = null

    private var requestHeaderTimer: MetricTimer? = null

    private var requestBodyTimer: MetricTimer? = null

    private var responseHeaderTimer: MetricTimer? = null

    private var responseBodyTimer: MetricTimer? = null

    private fun newTimer(name: String): MetricTimer {
        // The rate is the third MetricTimer argument. isDebug() forces 1.0; otherwise the
        // companion's sampleRate applies, so every timer from this listener shares one rate.
        val rate = if (SentryReporter.isDebug()) 1.0 else sampleRate
        val timer = MetricTimer(name, "okhttp", rate)
        timer.addTag("okhttp_version", "4.12.0")
        return timer
    }

    override fun callEnd(call: Call) {
        super.callEnd(call)
        totalTimer?.finish()
    }

    override fun callFailed(call: Call, ioe: IOException) {
        super.callFailed(call, ioe)
        // Reuses the timer from callStart, so a failed call is reported under okhttp_total with
        // its IOException set.
        totalTimer?.setError(ioe)
        totalTimer?.finish()
    }

    override fun callStart(call: Call) {
        super.callStart(call)
        totalTimer = newTimer("okhttp_total")
    }

    override fun connectEnd(
        call: Call,
        inetSocketAddress: InetSocketAddress,
        proxy: Proxy,
        protocol: Protocol?,
    ) {
        super.connectEnd(call, inetSocketAddress, proxy, protocol)
        connectTimer?.finish()
    }

    override fun connectFailed(
        call: Call,
        inetSocketAddress: InetSocketAddress,
        proxy: Proxy,
        protocol: Protocol?,
        ioe: IOException,
    ) {
        super.connectFailed(call, inetSocketAddress, proxy, protocol, ioe)
        // A failed attempt finishes the connect timer with its error. A later connectStart then
        // replaces the field with a new timer.
        connectTimer?.setError(ioe)
        connectTimer?.finish()
    }

    override fun connectStart(call: Call, inetSocketAddress: InetSocketAddress, proxy: Proxy) {
        super.connectStart(call, inetSocketAddress, proxy)
        connectTimer = newTimer("okhttp_connect")
    }

    override fun connectionAcquired(call: Call, connection: Connection) {
        super.connectionAcquired(call, connection)
        // Measures how long the call holds a connection, from acquisition to connectionReleased,
        // not the time taken to open it.
        connectionTimer = newTimer("okhttp_connection_held")
    }

    override fun connectionReleased(call: Call, connection: Connection) {
        super.connectionReleased(call, connection)
        connectionTimer?.finish()
    }

    override fun dnsEnd(call: Call, domainName: String, inetAddressList: List<InetAddress>) {
        super.dnsEnd(call, domainName, inetAddressList)
        // If dnsEnd arrives with no earlier dnsStart on this instance, dnsTimer is null and
        // nothing is finished.
        dnsTimer?.finish()
    }

    override fun dnsStart(call: Call, domainName: String) {
        super.dnsStart(call, domainName)
        dnsTimer = newTimer("okhttp_dns")
    }

    override fun requestBodyEnd(call: Call, byteCount: Long) {
        super.requestBodyEnd(call, byteCount)
        requestBodyTimer?.finish()
    }

    override fun requestBodyStart(call: Call) {
        super.requestBodyStart(call)
        requestBodyTimer = newTimer("okhttp_request_body")
    }

    override fun requestHeadersEnd(call: Call, request: Request) {
        super.requestHeadersEnd(call, request)
        requestHeaderTimer?.finish()
    }

    override fun requestHeadersStart(call: Call) {
        super.requestHeadersStart(call)
        requestHeaderTimer = newTimer("okhttp_request_header")
    }

    override fun responseBodyEnd(call: Call, byteCount: Long) {
        super.responseBodyEnd(call, byteCount)
        responseBodyTimer?.finish()
    }

    override fun responseBodyStart(call: Call) {
        super.responseBodyStart(call)
        responseBodyTimer = newTimer("okhttp_response_body")
    }

    override fun responseHeadersEnd(call: Call, response: Response) {
        super.responseHeadersEnd(call, response)
        responseHeaderTimer?.finish()
    }

    override fun responseHeadersStart(call: Call) {
        super.responseHeadersStart(call)
        responseHeaderTimer = newTimer("okhttp_response_header")
    }

    override fun secureConnectEnd(call: Call, handshake: Handshake?) {
        super.secureConnectEnd(call, handshake)
        secureConnectTimer?.finish()
    }

    override fun secureConnectStart(call: Call) {
        super.secureConnectStart(call)
        // Covers the TLS handshake. secureConnectEnd keeps only the timing and does not record the
        // handshake it receives.
        secureConnectTimer = newTimer("okhttp_security")
    }

    companion object TimingCompanion {
        /**
         * This is the rate used when isDebug() is false. As a companion var, it is shared by every
         * TimingEventListener instance.
         */
        private var sampleRate = 0.0001
    }
}
