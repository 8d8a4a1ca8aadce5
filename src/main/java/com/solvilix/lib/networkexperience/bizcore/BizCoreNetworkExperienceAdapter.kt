/*
 * Connects BizCore's HTTP stack to the network-experience components. It supplies event listener
 * factories from an initializer, and builds HTTPDNS diagnostic resolvers that all share one
 * deadline scheduler. It also builds a private client that fetches HTTPDNS credentials, with
 * on-disk storage decoded through Bays4. The listener getter collects factories each time it is
 * invoked, so an initializer that becomes initialized later can start contributing. The feedback
 * bridge must be installed on the main thread.
 */
package com.solvilix.lib.networkexperience.bizcore

import android.content.Context
import android.os.Looper
import androidx.annotation.MainThread
import com.solvilix.base.http.SBClient
import com.solvilix.base.http.eventlistener.CompositeEventListener
import com.solvilix.base.http.interceptors.BayInterceptor
import com.solvilix.bays4.Bays4Handler
import com.solvilix.lib.networkexperience.RequestObservationListener
import com.solvilix.lib.networkexperience.HostRuleMatcher
import com.solvilix.lib.networkexperience.IdentitySnapshotSource
import com.solvilix.lib.networkexperience.NetworkExperienceInitializer
import com.solvilix.lib.networkexperience.NetworkStateTracker
import com.solvilix.lib.networkexperience.RequestHandler
import com.solvilix.lib.networkexperience.ResolverSource
import java.io.File
import java.util.concurrent.Executors
import okhttp3.Authenticator
import okhttp3.Call
import okhttp3.EventListener
import okhttp3.HttpUrl

/** Wires BizCore's HTTP stack into the network-experience components. */
object BizCoreNetworkExperienceAdapter {
    /**
     * Created only on first use and shared by every resolver from
     * createEMASHTTPDNSDiagnosticResolver. Its single daemon thread does not keep the process
     * alive.
     */
    private val httpdnsDeadlineScheduler by lazy {
        Executors.newSingleThreadScheduledExecutor { runnable ->
            Thread(runnable, "network-experience-httpdns-deadline").apply { isDaemon = true }
        }
    }

    /**
     * Returns a one-element list only when the initializer reports itself initialized, and an
     * empty list otherwise. Any Exception or LinkageError thrown while creating the factory or
     * checking initialization also yields an empty list, so the HTTP stack runs without this
     * listener instead of failing.
     */
    private fun collectEventListenerFactories(
        initializer: NetworkExperienceInitializer,
        catalog: HostRuleMatcher,
        store: NetworkStateTracker,
        resolverSource: ResolverSource,
        sink: RequestObservationListener,
        requestIdentityProvider: IdentitySnapshotSource,
    ): List<EventListener.Factory> = try {
        listOf(
            initializer.createEventListenerFactory(
                catalog = catalog,
                store = store,
                resolverSource = resolverSource,
                sink = sink,
                requestIdentityProvider = requestIdentityProvider,
            ),
        ).takeIf { initializer.isInitialized() } ?: emptyList()
    } catch (_: Exception) {
        emptyList()
    } catch (_: LinkageError) {
        // LinkageError, such as NoClassDefFoundError, is not an Exception and needs its own catch.
        emptyList()
    }

    /** Returns the call factory of [client]'s underlying client. */
    fun callFactoryFor(client: SBClient): Call.Factory = client.client.callFactory()

    /**
     * Each call creates a new resolver around a fresh HttpDnsResolver. The credentials supplier is
     * read on every request, not here.
     */
    fun createEMASHTTPDNSDiagnosticResolver(
        context: Context,
        credentials: () -> Credentials?,
    ): RequestHandler = EMASHTTPDNSDiagnosticResolver(
        credentials = credentials,
        sdk = HttpDnsResolver(context),
        scheduler = httpdnsDeadlineScheduler,
        monotonicMilliseconds = MonotonicMillis,
    )

    /** Supplies the initializer's event listener factory, or none when it is not initialized or fails. */
    fun eventListenerFactories(
        initializer: NetworkExperienceInitializer,
        catalog: HostRuleMatcher,
        store: NetworkStateTracker,
        resolverSource: ResolverSource,
        sink: RequestObservationListener,
        requestIdentityProvider: IdentitySnapshotSource,
    ): CompositeEventListener.EventListenerFactoriesGetter = CompositeEventListener.EventListenerFactoriesGetter {
        // Runs inside the getter, so initialization is checked again on every invocation rather
        // than once at wiring time.
        collectEventListenerFactories(
            initializer = initializer,
            catalog = catalog,
            store = store,
            resolverSource = resolverSource,
            sink = sink,
            requestIdentityProvider = requestIdentityProvider,
        )
    }

    /**
     * Creates the client for HTTPDNS credentials. Its HTTP client is derived from [client] but keeps
     * only [BayInterceptor]s and drops network interceptors, event listening, caching, authentication,
     * redirects and retries. Stored credentials are decoded with Bays4.
     */
    internal fun createHTTPDNSCredentialClient(context: Context, client: SBClient, baseUrl: HttpUrl): CredentialClient {
        // The decode lambda may run long after this call, so it captures the application context
        // instead of the given context.
        val application = context.applicationContext
        // The builder starts from the given client's configuration, and the edits below apply only
        // to the new client.
        val privateClient = client.httpClient.newBuilder()
            .apply {
                // Keeps only BayInterceptor application interceptors. For example, [logging, Bay,
                // auth] becomes [Bay].
                interceptors().removeAll { interceptor ->
                    interceptor !is BayInterceptor
                }
                // All network interceptors are removed, including any BayInterceptor among them.
                networkInterceptors().clear()
            }
            .let { with(HttpClientFactory) { it.withDispatcherAndPool() } }
            .eventListener(EventListener.NONE)
            .cache(null)
            .authenticator(Authenticator.NONE)
            .proxyAuthenticator(Authenticator.NONE)
            .followRedirects(false)
            .followSslRedirects(false)
            .retryOnConnectionFailure(false)
            .build()
        // The no-backup directory keeps the stored credentials out of Android's automatic backups.
        val credentialFile = File(context.noBackupFilesDir, "network-experience/httpdns-credentials.bays4")
        return CredentialClient(
            store = CredentialStore(credentialFile) { encoded ->
                try {
                    // Bays4 is initialized with the application context before each decode. A
                    // failure in either step makes the decoder return null rather than throw.
                    Bays4Handler.init(application)
                    decodeBase32Text(encoded)
                } catch (_: Exception) {
                    null
                } catch (_: LinkageError) {
                    null
                }
            },
            calls = privateClient,
            baseUrl = baseUrl,
        )
    }

    @MainThread
    fun installFeedbackBridge(prepare: (String) -> Unit) {
        // The main-thread requirement is checked at runtime: a call from any other thread throws
        // before the listener is set.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw IllegalStateException("Install the feedback bridge on the main thread before opening a WebView")
        }
        FeedbackNetworkContextListener.setListener(prepare)
    }
}
