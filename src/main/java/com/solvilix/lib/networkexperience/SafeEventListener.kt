/*
 * Wraps an OkHttp EventListener so that an Exception or LinkageError thrown by the wrapped
 * listener does not propagate into the call that reported the event. Each override returns at once
 * if the disabled flag is set, passes the event to the delegate with its arguments unchanged, and
 * on failure sets the flag and drops the throwable. The flag is the only state and moves only from
 * false to true, so after the first failure the delegate receives nothing more from this instance.
 * Nothing is buffered or reordered; events reach the delegate on the reporting thread, in the
 * order they arrive.
 */
package com.solvilix.lib.networkexperience

import okhttp3.Call
import okhttp3.Connection
import okhttp3.EventListener
import okhttp3.Handshake
import okhttp3.HttpUrl
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.Response
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Proxy
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Forwards every event to [delegate] and stops forwarding for good once the delegate throws.
 */
internal class SafeEventListener(
    private val delegate: EventListener
) : EventListener() {
    /**
     * One flag per wrapper, shared by every call and event kind it receives, so a throw during one
     * call silences the delegate for all others too. AtomicBoolean makes the write visible across
     * threads, but the check and the forward are separate steps, so an event that already passed
     * the check on another thread can still reach the delegate after the flag is set.
     */
    private val disabled = AtomicBoolean(false)

    /**
     * Other Error types, such as OutOfMemoryError, are not caught and still propagate to OkHttp.
     */
    override fun cacheConditionalHit(call: Call, cachedResponse: Response) {
        if (disabled.get()) {
            return
        }
        try {
            delegate.cacheConditionalHit(call, cachedResponse)
        } catch (e: Exception) {
            disabled.set(true)
        } catch (e: LinkageError) {
            disabled.set(true)
        }
    }

    override fun cacheHit(call: Call, response: Response) {
        if (disabled.get()) {
            return
        }
        try {
            delegate.cacheHit(call, response)
        } catch (e: Exception) {
            disabled.set(true)
        } catch (e: LinkageError) {
            disabled.set(true)
        }
    }

    override fun cacheMiss(call: Call) {
        if (disabled.get()) {
            return
        }
        try {
            delegate.cacheMiss(call)
        } catch (e: Exception) {
            disabled.set(true)
        } catch (e: LinkageError) {
            disabled.set(true)
        }
    }

    /**
     * Once disabled, callEnd is skipped, so the delegate can hold a started call that never
     * appears to finish.
     */
    override fun callEnd(call: Call) {
        if (disabled.get()) {
            return
        }
        try {
            delegate.callEnd(call)
        } catch (e: Exception) {
            disabled.set(true)
        } catch (e: LinkageError) {
            disabled.set(true)
        }
    }

    /**
     * The ioe is passed through as received; a throw from the delegate here does not change how
     * the call fails.
     */
    override fun callFailed(call: Call, ioe: IOException) {
        if (disabled.get()) {
            return
        }
        try {
            delegate.callFailed(call, ioe)
        } catch (e: Exception) {
            disabled.set(true)
        } catch (e: LinkageError) {
            disabled.set(true)
        }
    }

    /**
     * If the delegate throws here, it receives no later event for this call or any other.
     */
    override fun callStart(call: Call) {
        if (disabled.get()) {
            return
        }
        try {
            delegate.callStart(call)
        } catch (e: Exception) {
            disabled.set(true)
        } catch (e: LinkageError) {
            disabled.set(true)
        }
    }

    /**
     * Cancellation is forwarded like any other event and does not reset the flag.
     */
    override fun canceled(call: Call) {
        if (disabled.get()) {
            return
        }
        try {
            delegate.canceled(call)
        } catch (e: Exception) {
            disabled.set(true)
        } catch (e: LinkageError) {
            disabled.set(true)
        }
    }

    /**
     * protocol may be null and is forwarded as null without substitution.
     */
    override fun connectEnd(
        call: Call,
        inetSocketAddress: InetSocketAddress,
        proxy: Proxy,
        protocol: Protocol?
    ) {
        if (disabled.get()) {
            return
        }
        try {
            delegate.connectEnd(call, inetSocketAddress, proxy, protocol)
        } catch (e: Exception) {
            disabled.set(true)
        } catch (e: LinkageError) {
            disabled.set(true)
        }
    }

    /**
     * All five arguments, including the nullable protocol and the ioe, go to the delegate in their
     * declared order.
     */
    override fun connectFailed(
        call: Call,
        inetSocketAddress: InetSocketAddress,
        proxy: Proxy,
        protocol: Protocol?,
        ioe: IOException
    ) {
        if (disabled.get()) {
            return
        }
        try {
            delegate.connectFailed(call, inetSocketAddress, proxy, protocol, ioe)
        } catch (e: Exception) {
            disabled.set(true)
        } catch (e: LinkageError) {
            disabled.set(true)
        }
    }

    override fun connectStart(call: Call, inetSocketAddress: InetSocketAddress, proxy: Proxy) {
        if (disabled.get()) {
            return
        }
        try {
            delegate.connectStart(call, inetSocketAddress, proxy)
        } catch (e: Exception) {
            disabled.set(true)
        } catch (e: LinkageError) {
            disabled.set(true)
        }
    }

    /**
     * connectionAcquired and connectionReleased are guarded separately, so disabling between them
     * leaves the delegate with an acquired connection it never sees released.
     */
    override fun connectionAcquired(call: Call, connection: Connection) {
        if (disabled.get()) {
            return
        }
        try {
            delegate.connectionAcquired(call, connection)
        } catch (e: Exception) {
            disabled.set(true)
        } catch (e: LinkageError) {
            disabled.set(true)
        }
    }

    override fun connectionReleased(call: Call, connection: Connection) {
        if (disabled.get()) {
            return
        }
        try {
            delegate.connectionReleased(call, connection)
        } catch (e: Exception) {
            disabled.set(true)
        } catch (e: LinkageError) {
            disabled.set(true)
        }
    }

    /**
     * The address list is handed over as the same reference received, not copied.
     */
    override fun dnsEnd(call: Call, domainName: String, inetAddressList: List<InetAddress>) {
        if (disabled.get()) {
            return
        }
        try {
            delegate.dnsEnd(call, domainName, inetAddressList)
        } catch (e: Exception) {
            disabled.set(true)
        } catch (e: LinkageError) {
            disabled.set(true)
        }
    }

    override fun dnsStart(call: Call, domainName: String) {
        if (disabled.get()) {
            return
        }
        try {
            delegate.dnsStart(call, domainName)
        } catch (e: Exception) {
            disabled.set(true)
        } catch (e: LinkageError) {
            disabled.set(true)
        }
    }

    /**
     * The proxies list is forwarded as received, without copying.
     */
    override fun proxySelectEnd(call: Call, url: HttpUrl, proxies: List<Proxy>) {
        if (disabled.get()) {
            return
        }
        try {
            delegate.proxySelectEnd(call, url, proxies)
        } catch (e: Exception) {
            disabled.set(true)
        } catch (e: LinkageError) {
            disabled.set(true)
        }
    }

    override fun proxySelectStart(call: Call, url: HttpUrl) {
        if (disabled.get()) {
            return
        }
        try {
            delegate.proxySelectStart(call, url)
        } catch (e: Exception) {
            disabled.set(true)
        } catch (e: LinkageError) {
            disabled.set(true)
        }
    }

    /**
     * byteCount is forwarded unchanged; this wrapper does no counting of its own.
     */
    override fun requestBodyEnd(call: Call, byteCount: Long) {
        if (disabled.get()) {
            return
        }
        try {
            delegate.requestBodyEnd(call, byteCount)
        } catch (e: Exception) {
            disabled.set(true)
        } catch (e: LinkageError) {
            disabled.set(true)
        }
    }

    override fun requestBodyStart(call: Call) {
        if (disabled.get()) {
            return
        }
        try {
            delegate.requestBodyStart(call)
        } catch (e: Exception) {
            disabled.set(true)
        } catch (e: LinkageError) {
            disabled.set(true)
        }
    }

    /**
     * requestFailed and responseFailed pass their IOException through unchanged, as callFailed
     * does.
     */
    override fun requestFailed(call: Call, ioe: IOException) {
        if (disabled.get()) {
            return
        }
        try {
            delegate.requestFailed(call, ioe)
        } catch (e: Exception) {
            disabled.set(true)
        } catch (e: LinkageError) {
            disabled.set(true)
        }
    }

    override fun requestHeadersEnd(call: Call, request: Request) {
        if (disabled.get()) {
            return
        }
        try {
            delegate.requestHeadersEnd(call, request)
        } catch (e: Exception) {
            disabled.set(true)
        } catch (e: LinkageError) {
            disabled.set(true)
        }
    }

    override fun requestHeadersStart(call: Call) {
        if (disabled.get()) {
            return
        }
        try {
            delegate.requestHeadersStart(call)
        } catch (e: Exception) {
            disabled.set(true)
        } catch (e: LinkageError) {
            disabled.set(true)
        }
    }

    /**
     * A delegate that keeps totals from responseBodyEnd stops receiving them after the first
     * failure anywhere in this wrapper.
     */
    override fun responseBodyEnd(call: Call, byteCount: Long) {
        if (disabled.get()) {
            return
        }
        try {
            delegate.responseBodyEnd(call, byteCount)
        } catch (e: Exception) {
            disabled.set(true)
        } catch (e: LinkageError) {
            disabled.set(true)
        }
    }

    override fun responseBodyStart(call: Call) {
        if (disabled.get()) {
            return
        }
        try {
            delegate.responseBodyStart(call)
        } catch (e: Exception) {
            disabled.set(true)
        } catch (e: LinkageError) {
            disabled.set(true)
        }
    }

    override fun responseFailed(call: Call, ioe: IOException) {
        if (disabled.get()) {
            return
        }
        try {
            delegate.responseFailed(call, ioe)
        } catch (e: Exception) {
            disabled.set(true)
        } catch (e: LinkageError) {
            disabled.set(true)
        }
    }

    override fun responseHeadersEnd(call: Call, response: Response) {
        if (disabled.get()) {
            return
        }
        try {
            delegate.responseHeadersEnd(call, response)
        } catch (e: Exception) {
            disabled.set(true)
        } catch (e: LinkageError) {
            disabled.set(true)
        }
    }

    override fun responseHeadersStart(call: Call) {
        if (disabled.get()) {
            return
        }
        try {
            delegate.responseHeadersStart(call)
        } catch (e: Exception) {
            disabled.set(true)
        } catch (e: LinkageError) {
            disabled.set(true)
        }
    }

    /**
     * The response is forwarded unchanged; a throw here disables forwarding just as for any other
     * event.
     */
    override fun satisfactionFailure(call: Call, response: Response) {
        if (disabled.get()) {
            return
        }
        try {
            delegate.satisfactionFailure(call, response)
        } catch (e: Exception) {
            disabled.set(true)
        } catch (e: LinkageError) {
            disabled.set(true)
        }
    }

    /**
     * handshake may be null and is forwarded as null.
     */
    override fun secureConnectEnd(call: Call, handshake: Handshake?) {
        if (disabled.get()) {
            return
        }
        try {
            delegate.secureConnectEnd(call, handshake)
        } catch (e: Exception) {
            disabled.set(true)
        } catch (e: LinkageError) {
            disabled.set(true)
        }
    }

    /**
     * Like each override, this returns normally even when the delegate throws an Exception or
     * LinkageError, so the reporting call carries on.
     */
    override fun secureConnectStart(call: Call) {
        if (disabled.get()) {
            return
        }
        try {
            delegate.secureConnectStart(call)
        } catch (e: Exception) {
            disabled.set(true)
        } catch (e: LinkageError) {
            disabled.set(true)
        }
    }
}
