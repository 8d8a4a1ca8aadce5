/*
 * Turns the OkHttp event stream of one call into a single AttemptRecord and hands it to the sink
 * when the call ends, fails or is canceled. Each callback runs under the instance lock and saves a
 * start timestamp or closes a stage. recordStage adds closed stages into `stages`, and a stage
 * whose timing cannot be attributed is marked UNAVAILABLE. callStart must be accepted first,
 * because isRecording requires a non-null method. The `finished` flag lets only the first terminal
 * callback build the record; the record is built under the lock and delivered to the sink outside
 * it.
 */
package com.solvilix.lib.networkexperience

import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.UnknownHostException
import java.util.ArrayDeque
import java.util.concurrent.atomic.AtomicBoolean
import okhttp3.Call
import okhttp3.Connection
import okhttp3.EventListener
import okhttp3.Handshake
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.Response

/**
 * OkHttp 事件转换
 */
class OkHttpRequestSnapshotEventListener(
	private val sink: ExperienceListener,
	private val monotonicClock: Clock,
	private val wallClock: Clock,
	private val enabled: Boolean = true,
	private val onStarted: () -> Unit = {},
	private val networkTypeAtStart: NetworkType = NetworkType.UNKNOWN
) : EventListener() {
	// Holds per-stage records and the terminal result; once a result is stored, isRecording turns
	// false and later events are ignored.
	private val stages = StageStates()
	// Family of each tracked connect attempt, in order; capped at 16 entries, and further attempts
	// only set addressTrackingIncomplete.
	private val families = mutableListOf<AddressFamily>()
	// Per-family FIFO of connect attempts that have started but not yet ended or failed; an empty
	// deque is removed, so an empty map means no open attempt.
	private val pendingConnections = mutableMapOf<AddressFamily, ArrayDeque<OpenConnectAttempt>>()
	// Atomic so the unsynchronized terminal callbacks can claim completion before taking the lock.
	private val finished = AtomicBoolean(false)
	private var method: HttpMethod? = null
	private var host: String? = null
	private var isHttps = false
	private var callStartWallTime = 0L
	// Null until callStart is accepted; it is both the QUEUE start and the guard against a second
	// callStart.
	private var callStartTime: Long? = null
	private var queueRecorded = false
	private var dnsStartTime: Long? = null
	private var tlsStartTime: Long? = null
	private var tlsFamily: AddressFamily? = null
	// Set when TLS begins with several connect attempts open or begins again; failures then get
	// UNKNOWN instead of TLS or CONNECT.
	private var tlsAmbiguous = false
	private var requestSendStartTime: Long? = null
	private var requestSendEnd: Long? = null
	private var requestBodyActive = false
	private var requestBodyComplete = false
	private var responseHeadersTime: Long? = null
	private var responseCode: Int? = null
	private var connectAttempted = false
	private var connectSucceeded = false
	private var connectionAcquired = false
	private var ipv4Resolved = false
	private var ipv6Resolved = false
	private var requestHeadersCount = 0
	private var requestHeadersOverflow = false
	private var redirectCount = 0
	private var redirectOverflow = false
	// Set from response.isRedirect and consumed by the next requestHeadersStart, so a redirect is
	// counted only when another request follows it.
	private var pendingRedirect = false
	private var addressTrackingIncomplete = false
	private var lastFamily: AddressFamily? = null
	private var fallbackFromFamily: AddressFamily? = null
	private var fallbackToFamily: AddressFamily? = null
	private var fallbackResult = FallbackResult.NOT_ATTEMPTED
	private var cacheState = CacheState.UNKNOWN
	private var protocol = NetworkProtocol.UNKNOWN
	private var hasRequestBody = false

	private var requestBodyBytes = 0L
	private var responseBodyBytes = 0L
	private var responseBodyInProgress = false
	private var responseEndTime: Long? = null

	private var lastFailure: FailureEvidence? = null

	@Synchronized
	override fun callStart(call: Call) {
		if (!enabled) return
		// A repeated callStart is ignored, so the first start time and request data are kept.
		if (callStartTime != null) {
			return
		}
		onStarted()
		// onStarted has already run; if the method does not map, method and callStartTime stay
		// null, every later event is ignored and finishAttempt returns null, so nothing is
		// submitted.
		method = call.request().method.toHttpMethod() ?: return
		host = call.request().url.host
		isHttps = call.request().url.isHttps
		hasRequestBody = call.request().body != null
		callStartTime = monotonicClock.nowMillis()
		callStartWallTime = wallClock.nowMillis()
	}

	@Synchronized
	override fun dnsStart(call: Call, domainName: String) {
		if (!isRecording()) return
		val now = monotonicClock.nowMillis()
		// Whichever event comes first after callStart closes QUEUE; recordQueue ignores later
		// calls.
		recordQueue(now)
		dnsStartTime = now
	}

	@Synchronized
	override fun dnsEnd(call: Call, domainName: String, inetAddressList: List<InetAddress>) {
		if (!isRecording()) return
		recordStage(RequestStage.DNS, dnsStartTime, monotonicClock.nowMillis())
		//這裡重置爲null,用於fail場景下區分是否是當前階段出現的異常
		dnsStartTime = null
		// Flags whether the DNS answer held A and AAAA addresses; other families are ignored.
		inetAddressList.forEach { address ->
			when (address.toAddressFamily()) {
				AddressFamily.IPV4 -> ipv4Resolved = true
				AddressFamily.IPV6 -> ipv6Resolved = true
				else -> Unit
			}
		}
	}

	@Synchronized
	override fun connectStart(call: Call, inetSocketAddress: InetSocketAddress, proxy: Proxy) {
		if (!isRecording()) return
		val now = monotonicClock.nowMillis()
		recordQueue(now)
		connectAttempted = true
		val family = inetSocketAddress.address?.toAddressFamily()
		if (family == AddressFamily.IPV4 || family == AddressFamily.IPV6) {
			trackFamily(family)
			val attempts = pendingConnections.getOrPut(family) { ArrayDeque() }
			// An earlier attempt of the same family is still open, so end events cannot be paired
			// reliably and CONNECT timing is given up.
			if (!attempts.isEmpty()) {
				addressTrackingIncomplete = true
				markUnavailable(RequestStage.CONNECT)
			}
			attempts.addLast(OpenConnectAttempt(startedNanos = now))
			if (families.size < 16) {
				families += family
			} else {
				addressTrackingIncomplete = true
			}
		} else {
			// An address without an IPv4 or IPv6 family cannot be paired with its end event.
			addressTrackingIncomplete = true
		}
	}

	@Synchronized
	override fun secureConnectStart(call: Call) {
		if (!isRecording()) return
		val now = monotonicClock.nowMillis()
		recordQueue(now)
		// TLS restarted before the previous handshake ended, so neither CONNECT nor TLS can be
		// attributed.
		if (tlsStartTime != null) {
			markUnavailable(RequestStage.CONNECT)
			markUnavailable(RequestStage.TLS)
			tlsFamily = null
			tlsAmbiguous = true
			return
		}
		// Flattens every open attempt with its family to see how many sockets could own this
		// handshake.
		val attempts = pendingConnections.flatMap { (family, list) ->
			list.map { family to it }
		}
		// With exactly one open attempt, connect ends where TLS starts. Example: connectStart at
		// 100, secureConnectStart at 130 gives CONNECT 30 ms; the flag stops connectEnd from
		// adding it again.
		if (attempts.size == 1) {
			val attempt = attempts.first().second
			recordStage(RequestStage.CONNECT, attempt.startedNanos, now)
			attempt.connectTimingRecorded = true
			tlsFamily = attempts.first().first
			tlsAmbiguous = false
		} else if (attempts.size > 1) {
			// Several open attempts: unknown which socket is doing TLS.
			stages.tryRecordStage(RequestStage.CONNECT, StageRecord(StageState.UNAVAILABLE))
			markUnavailable(RequestStage.TLS)
			tlsFamily = null
			tlsAmbiguous = true
		} else {
			tlsFamily = null
			tlsAmbiguous = false
		}
		// Set even in the ambiguous case; if the UNAVAILABLE TLS record is stored, recordStage
		// later leaves it unchanged.
		tlsStartTime = now
	}

	@Synchronized
	override fun secureConnectEnd(call: Call, handshake: Handshake?) {
		if (!isRecording()) return
		recordStage(RequestStage.TLS, tlsStartTime, monotonicClock.nowMillis())
		tlsStartTime = null
		tlsFamily = null
		tlsAmbiguous = false
	}

	@Synchronized
	override fun connectionAcquired(call: Call, connection: Connection) {
		if (!isRecording()) return
		recordQueue(monotonicClock.nowMillis())
		connectionAcquired = true
		// Only fills an unknown protocol; connectEnd overwrites it with the negotiated protocol.
		if (protocol == NetworkProtocol.UNKNOWN) protocol = connection.protocol().toNetworkProtocol()
	}

	@Synchronized
	override fun connectEnd(
		call: Call,
		inetSocketAddress: InetSocketAddress,
		proxy: Proxy,
		protocol: Protocol?
	) {
		if (!isRecording()) return
		// Success counts only when the end event matches an open attempt.
		if (takePendingConnection(inetSocketAddress, success = true)) connectSucceeded = true
		if (protocol != null) this.protocol = protocol.toNetworkProtocol()
	}

	@Synchronized
	override fun connectFailed(
		call: Call,
		inetSocketAddress: InetSocketAddress,
		proxy: Proxy,
		protocol: Protocol?,
		ioe: IOException
	) {
		if (!isRecording()) return
		// An unmatched failure keeps the first evidence with an UNKNOWN stage and changes no
		// timings.
		if (!takePendingConnection(inetSocketAddress, success = false)) {
			if (lastFailure == null) lastFailure = FailureEvidence(ioe, FailureStage.UNKNOWN)
			return
		}
		val family = inetSocketAddress.address?.toAddressFamily()
		val stage = when {
			//如果connect有併發  或者 connect和tls有併發,那麼就算tls階段失敗，也無法歸因該失敗屬於哪個ip,因此使用UNKNOWN
			tlsAmbiguous -> FailureStage.UNKNOWN
			//如果存在tls階段,且tls對應的ip等於connect對應的ip,那麼實際是tls失敗,使用TLS
			tlsStartTime != null && (tlsFamily == null || tlsFamily == family) -> FailureStage.TLS
			//其他情況是connect階段失敗,使用CONNECT
			else -> FailureStage.CONNECT
		}
		lastFailure = FailureEvidence(ioe, stage)
		// A failure during the handshake closes TLS with the time spent so far.
		if (stage == FailureStage.TLS) {
			recordStage(RequestStage.TLS, tlsStartTime, monotonicClock.nowMillis())
			tlsStartTime = null
			tlsFamily = null
			tlsAmbiguous = false
		}
	}

	/**
	 * 取出該地址族最早的一次連接嘗試並記錄connect耗時,無法對應時返回false
	 */
	private fun takePendingConnection(inetSocketAddress: InetSocketAddress, success: Boolean): Boolean {
		val family = inetSocketAddress.address?.toAddressFamily()
		if (family != AddressFamily.IPV4 && family != AddressFamily.IPV6) {
			addressTrackingIncomplete = true
			return false
		}
		val attempts = pendingConnections[family]
		val attempt = attempts?.pollFirst()
		if (attempts == null || attempt == null) {
			addressTrackingIncomplete = true
			return false
		}
		// Dropping the empty deque keeps pendingConnections.isEmpty() meaningful for
		// classifyFailure, connectionReuseState and visibility.
		if (attempts.isEmpty()) {
			pendingConnections.remove(family)
		}
		// Skipped when secureConnectStart already recorded this attempt's connect time.
		if (!attempt.connectTimingRecorded) {
			recordStage(RequestStage.CONNECT, attempt.startedNanos, monotonicClock.nowMillis())
		}
		// Only the fallback target family decides the result; success always wins, and failure
		// only replaces UNKNOWN, so it never overrides SUCCEEDED.
		if (family == fallbackToFamily) {
			if (success) {
				fallbackResult = FallbackResult.SUCCEEDED
			} else if (fallbackResult == FallbackResult.UNKNOWN) {
				fallbackResult = FallbackResult.FAILED
			}
		}
		return true
	}

	@Synchronized
	override fun requestHeadersStart(call: Call) {
		if (!isRecording()) return
		val now = monotonicClock.nowMillis()
		//如果不是首次request，這裡需要先刷盤,否則會覆蓋掉上一次的request記錄
		flushRequestSend()
		// A previous response still open is closed here for the same reason.
		flushResponseReceive()
		recordQueue(now)
		recordRedirect()
		requestSendStartTime = now
		requestSendEnd = null
		requestBodyActive = false
		requestBodyComplete = false
		// Counts request attempts up to 32; beyond that the count stops and the record becomes
		// PARTIAL.
		if (requestHeadersCount < 32) {
			requestHeadersCount++
		} else {
			requestHeadersOverflow = true
		}
	}

	@Synchronized
	override fun requestHeadersEnd(call: Call, request: Request) {
		if (!isRecording()) return
		// Taken from the request actually sent, which can differ from the one seen at callStart.
		hasRequestBody = request.body != null
		requestSendEnd = monotonicClock.nowMillis()
	}

	private fun recordRedirect(){
		if (!pendingRedirect) return
		pendingRedirect = false
		// Counted only up to 16; beyond that overflow makes the record PARTIAL.
		if (redirectCount < 16) {
			redirectCount++
		} else {
			redirectOverflow = true
		}
	}

	@Synchronized
	override fun requestBodyStart(call: Call) {
		if (!isRecording()) return
		recordQueue(monotonicClock.nowMillis())
		// A body starting after response headers means send and receive overlap, so none of the
		// three stages can be timed.
		if (responseHeadersTime != null) {
			markUnavailable(RequestStage.REQUEST_SEND)
			markUnavailable(RequestStage.RESPONSE_WAIT)
			markUnavailable(RequestStage.RESPONSE_RECEIVE)
		}
		requestBodyActive = true
		requestBodyComplete = false
	}

	@Synchronized
	override fun requestBodyEnd(call: Call, byteCount: Long) {
		if (!isRecording()) return
		// An end without a matching start leaves the send timing unreliable.
		if (!requestBodyActive) markUnavailable(RequestStage.REQUEST_SEND)
		requestBodyActive = false
		requestBodyComplete = true
		requestSendEnd = monotonicClock.nowMillis()
		requestBodyBytes = addClamped(requestBodyBytes, byteCount)
	}

	@Synchronized
	override fun requestFailed(call: Call, ioe: IOException) {
		if (!isRecording()) return
		// A requestFailed event is always attributed to sending.
		val stage = FailureStage.REQUEST_SEND
		lastFailure = FailureEvidence(ioe, stage)
		recordFailure(stage, monotonicClock.nowMillis())
	}

	// Closes the stage that was open when the failure happened, using now as its end, and clears
	// its start so callFailed and later flushes do not reuse it.
	private fun recordFailure(stage: FailureStage, now: Long) {
		when (stage) {
			FailureStage.DNS ->
				recordStage(RequestStage.DNS, dnsStartTime, now).also { dnsStartTime = null }
			FailureStage.CONNECT -> {
				//只記錄單個connect場景
				val attempts = pendingConnections.values.flatten()
				// Connect timing is kept only when a single attempt is open; with several, the
				// owner of the failure is unknown.
				if (attempts.size == 1) {
					val attempt = attempts.first()
					if (!attempt.connectTimingRecorded) {
						recordStage(RequestStage.CONNECT, attempt.startedNanos, now)
						attempt.connectTimingRecorded = true
					}
				} else if (attempts.size > 1) {
					markUnavailable(RequestStage.CONNECT)
				}
			}
			FailureStage.TLS ->
				recordStage(RequestStage.TLS, tlsStartTime, now).also {
					tlsStartTime = null
					tlsFamily = null
					tlsAmbiguous = false
				}
			FailureStage.REQUEST_SEND ->
				recordStage(RequestStage.REQUEST_SEND, requestSendStartTime, now).also {
					requestSendStartTime = null
					requestSendEnd = null
					requestBodyActive = false
				}
			FailureStage.RESPONSE_WAIT -> {
				val sendEnd = requestSendEnd
				// Wait is measured from the end of sending only if sending was recorded as
				// PERFORMED.
				if (flushRequestSend() && sendEnd != null) {
					recordStage(RequestStage.RESPONSE_WAIT, sendEnd, now)
				} else {
					markUnavailable(RequestStage.RESPONSE_WAIT)
				}
			}
			FailureStage.RESPONSE_RECEIVE -> {
				recordStage(RequestStage.RESPONSE_RECEIVE, responseHeadersTime, now)
				responseHeadersTime = null
				responseEndTime = null
				responseBodyInProgress = false
			}
			else -> Unit
		}
	}

	@Synchronized
	override fun responseHeadersStart(call: Call) {
		if (!isRecording()) return
		recordQueue(monotonicClock.nowMillis())
		// Headers arriving before a declared body finished mean the stages overlap, so wait and
		// receive cannot be timed.
		if (hasRequestBody && !requestBodyComplete) {
			flushRequestSend()
			markUnavailable(RequestStage.RESPONSE_WAIT)
			markUnavailable(RequestStage.RESPONSE_RECEIVE)
		}
	}

	@Synchronized
	override fun responseHeadersEnd(call: Call, response: Response) {
		if (!isRecording()) return
		val now = monotonicClock.nowMillis()
		recordQueue(now)
		val sendEnd = requestSendEnd
		// Example: sendEnd 200 and headers at 260 give RESPONSE_WAIT 60 ms, provided
		// flushRequestSend recorded REQUEST_SEND as PERFORMED.
		if (flushRequestSend() && sendEnd != null) {
			recordStage(RequestStage.RESPONSE_WAIT, sendEnd, now)
		} else {
			markUnavailable(RequestStage.RESPONSE_WAIT)
		}
		responseHeadersTime = now
		//重置上次请求可能殘留的responseEndTime,避免混淆
		responseEndTime = null
		responseBodyInProgress = false
		recordResponse(response)
		// Consumed by the next requestHeadersStart, which counts the redirect.
		pendingRedirect = response.isRedirect
		// Defaults the receive end to the header time, so a response without body events closes
		// RESPONSE_RECEIVE at 0 ms; responseBodyEnd moves it later.
		responseEndTime = now
	}

	private fun recordResponse(response: Response) {
		responseCode = response.code
		if (protocol == NetworkProtocol.UNKNOWN) protocol = response.protocol.toNetworkProtocol()
	}

	@Synchronized
	override fun responseBodyStart(call: Call) {
		if (!isRecording()) return
		recordQueue(monotonicClock.nowMillis())
		responseBodyInProgress = true
	}

	@Synchronized
	override fun responseBodyEnd(call: Call, byteCount: Long) {
		if (!isRecording()) return
		// A body end without a start leaves RESPONSE_RECEIVE untimed.
		if (!responseBodyInProgress) markUnavailable(RequestStage.RESPONSE_RECEIVE)
		responseBodyInProgress = false
		responseBodyBytes = addClamped(responseBodyBytes, byteCount)
		responseEndTime = monotonicClock.nowMillis()
		// Closes RESPONSE_RECEIVE at once instead of waiting for callEnd or the next request.
		flushResponseReceive()
	}

	@Synchronized
	override fun responseFailed(call: Call, ioe: IOException) {
		if (!isRecording()) return
		val stage = when {
			// Failure after headers is a receive failure; before them it is a wait failure.
			responseHeadersTime != null -> FailureStage.RESPONSE_RECEIVE
			else -> FailureStage.RESPONSE_WAIT
		}
		lastFailure = FailureEvidence(ioe, stage)
		recordFailure(stage, monotonicClock.nowMillis())
	}

	// Closes the current send phase and always clears its state. It returns true only if this
	// phase was complete and REQUEST_SEND is still PERFORMED. Example: start 100, end 150, body
	// idle adds 50 ms.
	private fun flushRequestSend(): Boolean {
		val start = requestSendStartTime
		val end = requestSendEnd
		val pending = start != null || end != null || requestBodyActive
		val complete = start != null && !requestBodyActive && end != null
		// A send phase that started but never finished cannot be timed.
		if (!complete && pending) markUnavailable(RequestStage.REQUEST_SEND)
		else if (complete) {
			recordStage(RequestStage.REQUEST_SEND, start, end!!)
		}
		requestSendStartTime = null
		requestSendEnd = null
		requestBodyActive = false
		if (!complete || stages.getStageTiming(RequestStage.REQUEST_SEND)?.state != StageState.PERFORMED) return false
		return true
	}

	// Closes an open response phase; it ends at responseEndTime unless a body is still being read.
	private fun flushResponseReceive() {
		responseHeadersTime?.let { start ->
			val end = responseEndTime
			if (responseBodyInProgress || end == null) {
				markUnavailable(RequestStage.RESPONSE_RECEIVE)
			} else {
				recordStage(RequestStage.RESPONSE_RECEIVE, start, end)
			}
			responseHeadersTime = null
			responseEndTime = null
			responseBodyInProgress = false
		}
	}

	override fun callFailed(call: Call, ioe: IOException) {
		// Claimed before taking the lock, so callFailed, callEnd and canceled together yield at
		// most one record.
		if (!finished.compareAndSet(false, true)) return
		val attempt = synchronized(this) {
			val now = monotonicClock.nowMillis()
			val stage = classifyFailure(ioe)
			//已由具體失敗事件記錄過的異常不再重複記錄
			if (lastFailure?.exception !== ioe) recordFailure(stage, now)
			// The error is classified from the exception, its stage and the network type captured
			// at construction.
			finishAttempt(NetworkErrorClassifier.classify(ioe, stage, networkTypeAtStart), now)
		}
		// Delivered outside the lock, so the sink never runs while this listener is locked.
		submit(attempt)
	}

	private fun classifyFailure(e: IOException): FailureStage {
		// lastFailure is this exception's own evidence only
		lastFailure?.takeIf { it.exception === e }?.let { return it.stage }
		// UnknownHostException takes absolute priority
		if (e is UnknownHostException) return FailureStage.DNS
		val dnsUnsettled = dnsStartTime != null
		val tlsUnsettled = tlsStartTime != null
		val connectUnsettled = pendingConnections.isNotEmpty()
		val sendStarted = requestSendStartTime != null
		// The open stages are checked from earliest to latest in the connection setup, and the
		// first open one is taken as the cause.
		if (dnsUnsettled) return FailureStage.DNS
		if (tlsAmbiguous) return FailureStage.UNKNOWN
		if (tlsUnsettled) return FailureStage.TLS
		if (connectUnsettled) return FailureStage.CONNECT
		if (responseHeadersTime != null) return FailureStage.RESPONSE_RECEIVE
		if (sendStarted) {
			return when {
				// Sending had ended with no body, or a completed body, so the call was waiting for
				// the response.
				requestSendEnd != null && (!hasRequestBody || requestBodyComplete) -> FailureStage.RESPONSE_WAIT
				else -> FailureStage.REQUEST_SEND
			}
		}
		return FailureStage.UNKNOWN
	}


	/**
	 * 累加同一階段多次記錄的耗時,累計超過上限則標記爲UNAVAILABLE
	 */
	private fun recordStage(stage: RequestStage, startTime: Long?, endTime: Long) {
		// A missing start or a failed duration calculation records nothing.
		if (startTime == null) return
		val durationInt = timeoutMillis(startTime, endTime) ?: return
		val current = stages.getStageTiming(stage)
		if (current == null) {
			stages.tryRecordStage(stage, StageRecord(StageState.PERFORMED, durationInt))
			return
		}
		//如果 stageState不是已記錄缺省場景(已記錄)那麼return發生，不做任何處理
		if (current.state != StageState.PERFORMED) return
		// Repeated timings of one stage add up. Example: 400000 + 250000 = 650000 exceeds 600000
		// ms, so the stage becomes UNAVAILABLE.
		val totalDuration = current.durationMs!! + durationInt.toLong()
		if (totalDuration > 600000L) {
			stages.tryRecordStage(stage, StageRecord(StageState.UNAVAILABLE))
		} else {
			stages.tryRecordStage(stage, StageRecord(StageState.PERFORMED, totalDuration.toInt()))
		}
	}

	private fun isRecording() =
		enabled && method != null && !finished.get() && stages.result == null

	private fun recordQueue(now: Long) {
		if (queueRecorded) return
		recordStage(RequestStage.QUEUE, callStartTime, now)
		queueRecorded = true
	}

	/**
	 * REVALIDATED is terminal: never downgrade to HIT/MISS.
	 */
	@Synchronized
	override fun cacheConditionalHit(call: Call, cachedResponse: Response) {
		if (!isRecording()) return
		recordQueue(monotonicClock.nowMillis())
		cacheState = CacheState.REVALIDATED
	}

	@Synchronized
	override fun cacheHit(call: Call, response: Response) {
		if (!isRecording()) return
		recordQueue(monotonicClock.nowMillis())
		if (cacheState != CacheState.REVALIDATED) cacheState = CacheState.HIT
		recordResponse(response)
	}

	@Synchronized
	override fun cacheMiss(call: Call) {
		if (!isRecording()) return
		recordQueue(monotonicClock.nowMillis())
		if (cacheState != CacheState.REVALIDATED) cacheState = CacheState.MISS
	}

	override fun canceled(call: Call) {
		// A canceled call always yields an invalid result, even if a response code was recorded.
		if (!finished.compareAndSet(false, true)) return
		val attempt = synchronized(this) {
			finishAttempt(TerminalResult.invalid(), monotonicClock.nowMillis())
		}
		submit(attempt)
	}

	override fun callEnd(call: Call) {

		if (!finished.compareAndSet(false, true)) return
		val attempt = synchronized(this) {
			val endTime = monotonicClock.nowMillis()
			// Closes send and receive phases still open, so their timings reach the record.
			flushRequestSend()
			flushResponseReceive()
			finishAttempt(
				responseCode?.let { TerminalResult.httpStatus(it) }
					?: TerminalResult.invalid(), endTime
			)
		}
		submit(attempt)
	}

	private fun finishAttempt(terminal: TerminalResult, endTime: Long): AttemptRecord? {
		// Returns null if callStart was never accepted.
		val startTime = callStartTime ?: return null
		initStages()
		val attempt = buildAttempt(terminal, startTime, endTime)
		if (attempt == null) {
			// A result is stored even when no record can be built, which stops further recording.
			stages.tryRecordResult(TerminalResult.invalid())
			return null
		}
		// Returns null if a result cannot be stored.
		if (!stages.tryRecordResult(terminal)) return null
		return attempt
	}

	private fun submit(attempt: AttemptRecord?) {
		if (attempt == null) return
		// Failures in the sink are swallowed and never reach OkHttp.
		try {
			sink.onEvent(attempt)
		} catch (e: Exception) {
			//上報失敗不影響請求本身
		}
	}

	private fun buildAttempt(
		terminal: TerminalResult,
		startTime: Long,
		endTime: Long
	): AttemptRecord? {
		val method = method ?: return null
		val host = host ?: return null
		// Total duration uses the monotonic clock; if it cannot be computed, no record is built.
		val timeoutMillis = timeoutMillis(startTime, endTime)?: return null
		return AttemptRecord.create(
			method = method,
			host = host,
			startedAtMs = callStartWallTime,
			endedAtMs = wallClock.nowMillis(),
			totalDurationMs = timeoutMillis,
			protocol = protocol,
			result = terminal,
			stageTimings = RequestStage.entries.associateWith {
				// Any stage never recorded or initialized is reported as UNAVAILABLE.
				stages.getStageTiming(it)
					?: StageRecord(StageState.UNAVAILABLE)
			},
			attemptCount = requestHeadersCount.coerceAtLeast(1),
			redirectCount = redirectCount,
			connectionReuseState = connectionReuseState(),
			dnsAnswerHasA = ipv4Resolved,
			dnsAnswerHasAaaa = ipv6Resolved,
			dnsAnswerFamily = addressFamily(),
			connectAttemptFamilies = families,
			fallbackFromFamily = fallbackFromFamily,
			fallbackToFamily = fallbackToFamily,
			fallbackResult = fallbackResult,
			attemptVisibility = visibility(),
			cacheState = cacheState,
			requestBytes = requestBodyBytes,
			responseBytes = responseBodyBytes,
		)
	}

	private fun initStages() {
		// Fills default states for DNS, CONNECT and TLS; initStage leaves stages that already have
		// a record unchanged.
		when (connectionReuseState()) {
			ConnectionReuseState.NOT_APPLICABLE -> {
				initStage(RequestStage.DNS, StageState.SKIPPED)
				initStage(RequestStage.CONNECT, StageState.SKIPPED)
				initStage(RequestStage.TLS, StageState.SKIPPED)
			}
			ConnectionReuseState.REUSED -> {
				initStage(RequestStage.DNS, StageState.REUSED)
				initStage(RequestStage.CONNECT, StageState.REUSED)
				// A reused connection still reports NOT_SUPPORTED TLS for plain HTTP.
				initStage(RequestStage.TLS, if (!isHttps) StageState.NOT_SUPPORTED else StageState.REUSED)
			}
			else -> {
				// A new or unknown connection gets a default only for TLS on plain HTTP; DNS and
				// CONNECT remain as recorded or become UNAVAILABLE.
				if (!isHttps) initStage(RequestStage.TLS, StageState.NOT_SUPPORTED)
			}
		}
	}

	private fun initStage(stage: RequestStage, state: StageState) {
		if (stages.getStageTiming(stage) == null) {
			stages.tryRecordStage(stage, StageRecord(state))
		}
	}

	// The order matters: a cache hit counts before reuse, and NEW requires a successful connect,
	// full address tracking and no open attempts.
	private fun connectionReuseState(): ConnectionReuseState = when {
		isCacheHit() -> ConnectionReuseState.NOT_APPLICABLE
		// A connection was acquired without any connect attempt in this call.
		connectionAcquired && !connectAttempted -> ConnectionReuseState.REUSED
		connectSucceeded && !addressTrackingIncomplete && pendingConnections.isEmpty() -> ConnectionReuseState.NEW
		else -> ConnectionReuseState.UNKNOWN
	}

	private fun addressFamily() = when {
		ipv4Resolved && ipv6Resolved -> AddressFamily.MIXED
		ipv4Resolved -> AddressFamily.IPV4
		ipv6Resolved -> AddressFamily.IPV6
		connectionReuseState() == ConnectionReuseState.NOT_APPLICABLE -> AddressFamily.NOT_APPLICABLE
		else -> AddressFamily.UNKNOWN
	}

	// PARTIAL takes precedence; a call without connect attempts (a reused connection or cache hit)
	// is UNAVAILABLE rather than COMPLETE.
	private fun visibility() = when {
		addressTrackingIncomplete || pendingConnections.isNotEmpty() ||
				requestHeadersOverflow || redirectOverflow -> AttemptVisibility.PARTIAL
		!connectAttempted -> AttemptVisibility.UNAVAILABLE
		else -> AttemptVisibility.COMPLETE
	}

	private fun trackFamily(family: AddressFamily) {
		// Only the first family switch counts. Example: an IPV6 attempt followed by an IPV4
		// attempt sets IPV6 to IPV4 with result UNKNOWN until takePendingConnection settles it.
		if (fallbackFromFamily == null && lastFamily != null && lastFamily != family) {
			fallbackFromFamily = lastFamily
			fallbackToFamily = family
			fallbackResult = FallbackResult.UNKNOWN
		}
		lastFamily = family
	}

	private fun markUnavailable(stage: RequestStage) {
		stages.tryRecordStage(stage, StageRecord(StageState.UNAVAILABLE))
	}

	// Cache hit without any request or connection activity
	private fun isCacheHit() = cacheState == CacheState.HIT && requestHeadersCount == 0 &&
			!connectAttempted && !connectionAcquired
}
