/*
 * Times one OkHttp call by stamping System.nanoTime at each phase's start callback and storing the
 * elapsed milliseconds under a fixed tag name at the matching end callback. callEnd or callFailed
 * then hands control to report, which chooses a sample rate from the shared companion config,
 * builds a MetricTimer and copies the total, the slow flag and every recorded phase into its tags
 * before finishing it. A phase whose callbacks never fire for this call is simply absent from the
 * tags.
 */
package net.ixredor

import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Proxy
import okhttp3.Call
import okhttp3.EventListener
import okhttp3.Handshake
import okhttp3.Protocol
import okhttp3.Response
import metrics.MetricTimer

/**
 * The "progress tree" listener: notes when each phase of one call ends and, once the call is
 * over, sends one MetricTimer carrying every phase's time. A call is kept at metricsConfig's
 * sample rate; a slow one at the slow rate when that is higher. One instance serves one call.
 */
class ApmMetrics : EventListener() {
    private var callStart = 0L
    private var dnsStart = 0L
    private var connectStart = 0L
    private var secureStart = 0L
    private var requestStart = 0L
    private var responseStart = 0L
    /**
     * Insertion order keeps the tags in the order the phases ended; a phase that ends twice
     * overwrites its earlier value.
     */
    private val phases = LinkedHashMap<String, Long>()

    private fun now() = System.nanoTime()

    /**
     * Elapsed whole milliseconds, truncated: 2_499_999 ns gives 2.
     */
    private fun since(start: Long) = (now() - start) / 1_000_000L

    override fun callStart(call: Call) {
        callStart = now()
    }

    override fun dnsStart(call: Call, domainName: String) {
        dnsStart = now()
    }

    override fun dnsEnd(call: Call, domainName: String, inetAddressList: List<InetAddress>) {
        phases["dns_ms"] = since(dnsStart)
    }

    override fun connectStart(call: Call, inetSocketAddress: InetSocketAddress, proxy: Proxy) {
        connectStart = now()
    }

    override fun secureConnectStart(call: Call) {
        secureStart = now()
    }

    override fun secureConnectEnd(call: Call, handshake: Handshake?) {
        phases["tls_ms"] = since(secureStart)
    }

    override fun connectEnd(call: Call, inetSocketAddress: InetSocketAddress, proxy: Proxy, protocol: Protocol?) {
        phases["connect_ms"] = since(connectStart)
    }

    override fun requestHeadersStart(call: Call) {
        requestStart = now()
    }

    /**
     * request_ms runs from the start of the request headers to the first response headers, so it
     * covers sending the body and waiting for the server; the same moment starts the response
     * clock.
     */
    override fun responseHeadersStart(call: Call) {
        phases["request_ms"] = since(requestStart)
        responseStart = now()
    }

    override fun responseHeadersEnd(call: Call, response: Response) {
        phases["response_header_ms"] = since(responseStart)
    }

    /**
     * Measured from responseStart, so response_ms includes response_header_ms and the body
     * download.
     */
    override fun responseBodyEnd(call: Call, byteCount: Long) {
        phases["response_ms"] = since(responseStart)
    }

    override fun callEnd(call: Call) {
        report(call, null)
    }

    override fun callFailed(call: Call, ioe: IOException) {
        report(call, ioe)
    }

    private fun report(call: Call, error: IOException?) {
        val total = since(callStart)
        val config = metricsConfig
        // With no configured rate the base is 0.0. Example: sampleRate 0.01 and slowSampleRate 0.5
        // give 0.5 for a 3200 ms call and 0.01 for a 2999 ms call; a slowSampleRate of 0.005
        // leaves 0.01.
        var rate = config.sampleRate ?: 0.0
        val slowRate = config.slowSampleRate
        if (total >= SLOW_CALL_MS && slowRate != null && slowRate > rate) {
            rate = slowRate
        }
        // The rate is never null here, so the sampling context always carries a custom rate.
        val timer = MetricTimer("okhttp_progress_tree", "okhttp", rate)
        timer.addTag("host", call.request().url.host)
        timer.addTag("path", call.request().url.encodedPath)
        // addTag drops null values, so an unset timeZone adds no tag.
        timer.addTag("time_zone", config.timeZone)
        timer.addTag("total_ms", total.toString())
        timer.addTag("slow", (total >= SLOW_CALL_MS).toString())
        for ((name, ms) in phases) {
            timer.addTag(name, ms.toString())
        }
        if (error != null) {
            timer.setError(error)
        }
        timer.finish()
    }

    class MetricsConfig {
        var sampleRate: Double? = null
        var slowSampleRate: Double? = null
        var timeZone: String? = null
    }

    companion object {
        /**
         * Inclusive threshold: a call of exactly 3000 ms counts as slow.
         */
        private const val SLOW_CALL_MS = 3000L

        /**
         * One config shared by every instance and exposed to Java as a static field; it is read
         * when a call ends, so a change applies to calls that finish afterwards.
         */
        @JvmField
        val metricsConfig = MetricsConfig()
    }
}
