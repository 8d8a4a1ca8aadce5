/*
 * Runs at most one HTTPDNS lookup at a time. resolve claims the inFlight flag and hands work to a
 * single daemon thread. That thread initialises the SDK with the first credentials seen, clears
 * the host's cached entry and starts an asynchronous lookup. The SDK callback converts the answer
 * in onResolved. Every path ends in deliverOnce, which releases inFlight and calls the completion
 * at most once per request.
 */
package com.solvilix.lib.networkexperience.bizcore

import android.content.Context
import com.alibaba.sdk.android.httpdns.HTTPDNSResult
import com.alibaba.sdk.android.httpdns.HttpDns
import com.alibaba.sdk.android.httpdns.HttpDnsService
import com.alibaba.sdk.android.httpdns.HttpDnsSettings
import com.alibaba.sdk.android.httpdns.InitConfig
import com.alibaba.sdk.android.httpdns.RequestIpType
import com.alibaba.sdk.android.httpdns.log.HttpDnsLog
import com.solvilix.lib.networkexperience.DiagnosticQuery
import com.solvilix.lib.networkexperience.NetworkDiagnosticQueryFamily
import java.util.UUID
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Resolves target hostnames through the Alibaba Cloud HttpDNS SDK and maps the
 * result onto the SDK-neutral [DnsResult].
 */
internal class HttpDnsResolver(
    context: Context,
) : DnsResolver {

    /**
     * Keeping the application context rather than the caller's avoids tying the SDK to a
     * shorter-lived component.
     */
    private val appContext: Context = context.applicationContext

    private val executor = Executors.newSingleThreadExecutor { runnable ->
        newDaemonThread(runnable)
    }

    /** At most one HTTPDNS lookup runs at a time; overlapping requests complete with null. */
    private val inFlight = AtomicBoolean(false)

    /**
     * These two fields are only touched inside executor tasks, and the single worker thread
     * serialises that access.
     */
    private var httpDnsService: HttpDnsService? = null
    private var lastCredentials: Credentials? = null

    override fun resolve(
        credentials: Credentials,
        request: DiagnosticQuery,
        completion: (DnsResult?) -> Unit,
    ) {
        // An overlapping call gets null at once and never reaches the executor. The flag is
        // cleared only in deliverOnce.
        if (!inFlight.compareAndSet(false, true)) {
            completion(null)
            return
        }

        // This is a per-request guard, because the catch block and the SDK callback could both try
        // to deliver.
        val delivered = AtomicBoolean(false)
        executor.execute {
            try {
                // The SDK is initialised once; other credentials cannot be served afterwards.
                if (lastCredentials != null &&
                    (lastCredentials!!.accountID != credentials.accountID ||
                        lastCredentials!!.secretKey != credentials.secretKey)
                ) {
                    deliverOnce(delivered, completion, null)
                    return@execute
                }

                // For example, account A initialises the service. A later request with account B
                // then fails the check above and gets null, while A's requests keep reusing this
                // service.
                var service = httpDnsService
                if (service == null) {
                    service = initHttpDns(credentials)
                    httpDnsService = service
                    lastCredentials = credentials
                }

                // Dropping this host's cached entry first aims for a fresh query. The same
                // lowercased host is used here and in the lookup.
                service.cleanHostCache(arrayListOf(request.host.lowercase()))

                // Any family other than IPV4 is requested as IPv6.
                val ipType = if (request.family == NetworkDiagnosticQueryFamily.IPV4) {
                    RequestIpType.v4
                } else {
                    RequestIpType.v6
                }
                val sdnsParams: Map<String, String>? = null
                // Each call gets a new random key, so no two lookups pass the same cache key.
                val cacheKey = "$CACHE_KEY_PREFIX${UUID.randomUUID()}"

                service.getHttpDnsResultForHostAsync(
                    request.host.lowercase(),
                    ipType,
                    sdnsParams,
                    cacheKey,
                ) { result ->
                    onResolved(delivered, completion, result)
                }
            } catch (_: Exception) {
                // Exceptions from initialisation or from starting the lookup become a null result,
                // which also releases inFlight.
                deliverOnce(delivered, completion, null)
            }
        }
    }

    /**
     * Called once, on the worker thread. It disables SDK logging and daily reports, cached or
     * expired IPs, local-DNS fallback and pre-resolution on network change, and queries over HTTPS
     * with a 3,000 ms timeout.
     */
    private fun initHttpDns(credentials: Credentials): HttpDnsService {
        HttpDnsLog.enable(false)
        HttpDnsSettings.setDailyReport(false)

        val accountId = credentials.accountID
        HttpDns.init(
            accountId,
            InitConfig.Builder()
                .setContext(appContext)
                .setSecretKey(credentials.secretKey)
                .setEnableHttps(true)
                .setEnableExpiredIp(false)
                .setEnableCacheIp(false)
                .setEnableDegradationLocalDns(false)
                .setPreResolveAfterNetworkChanged(false)
                .setTimeoutMillis(HTTPDNS_TIMEOUT_MILLIS)
                .enableCrashDefend(false)
                .enableObservable(false)
                .buildFor(accountId),
        )
        return HttpDns.getService(accountId)
    }

    private fun onResolved(
        delivered: AtomicBoolean,
        completion: (DnsResult?) -> Unit,
        result: HTTPDNSResult?,
    ) {
        // A null SDK result maps to null. hasIpv4 needs at least one well-formed IPv4 entry and
        // hasIpv6 at least one IPv6 entry, so an entry such as "1.2.3" is ignored. Expired or
        // database-loaded answers count as cached; a local-DNS answer did not come over HTTPS.
        val dnsResult = result?.let { httpDnsResult ->
            val ips = httpDnsResult.ips
            val ipv6s = httpDnsResult.ipv6s
            DnsResult(
                host = httpDnsResult.host ?: "",
                hasIpv4 = ips?.any { IpAddressUtils.isIpv4(it) } == true,
                hasIpv6 = ipv6s?.any { IpAddressUtils.isIpv6(it) } == true,
                isHttps = !httpDnsResult.isFromLocalDns,
                isCached = httpDnsResult.isExpired || httpDnsResult.isFromDB,
            )
        }
        deliverOnce(delivered, completion, dnsResult)
    }

    private fun deliverOnce(
        delivered: AtomicBoolean,
        completion: (DnsResult?) -> Unit,
        result: DnsResult?,
    ) {
        if (!delivered.compareAndSet(false, true)) {
            return
        }
        // inFlight is cleared before completion runs, so a completion that immediately calls
        // resolve again is not rejected.
        inFlight.set(false)
        completion(result)
    }

    companion object {
        private const val HTTPDNS_TIMEOUT_MILLIS = 3_000
        private const val CACHE_KEY_PREFIX = "network-experience-"

        private fun newDaemonThread(runnable: Runnable): Thread =
            Thread(runnable, "network-experience-httpdns").apply { isDaemon = true }
    }
}
