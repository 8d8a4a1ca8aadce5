/*
 * Builds the network experience components for one app process once a valid configuration is
 * accepted, and makes sure they are wired to each other. initialize() records the configuration
 * and creates the event queue, and only then sets the volatile initialized flag that every factory
 * method checks first. The refresher is created once and then checked by identity in the feedback,
 * diagnostic and collector factories. The uploader is checked against the shared queue in the same
 * way. Each component except the uploader can be created at most once per initializer, so calls
 * must follow the order initialize, refresher, uploader, then the dependent controllers.
 */
package com.solvilix.lib.networkexperience

import android.app.Application
import android.os.SystemClock
import java.io.File
import java.util.UUID
import okhttp3.Call
import okhttp3.EventListener
import okhttp3.HttpUrl

/**
 * App-scoped network experience initialization after process and configuration validation.
 */
public class NetworkExperienceInitializer private constructor(
    private val mainProcess: Boolean,
    private val persistenceDir: File?,
    private val durableQueue: Boolean,
) {
    /**
     * Uses the process check, a persistence directory under noBackupFilesDir and a non-durable
     * queue, which makes uploaders created later run with live set to true.
     */
    public constructor(application: Application) : this(
        mainProcess = MainProcessCheck.isMainProcess(application),
        persistenceDir = File(application.noBackupFilesDir, "mobile-network-experience"),
        durableQueue = false,
    )

    /**
     * A non-null value means initialize() has succeeded; later initialize() calls compare their
     * config against it to report ALREADY_INITIALIZED or REJECTED_CONFLICT.
     */
    private var configuration: AppInfo? = null

    private var eventQueue: ReliableEventQueue? = null
    /**
     * Kept so later factory methods can confirm by identity (===) that the refresher they receive
     * came from this initializer.
     */
    private var refresher: NetworkConfigCoordinator? = null
    private var feedbackController: NetworkFeedbackController? = null
    private var diagnosticController: NetworkActiveDiagnosticController? = null
    private var requestCollector: NetworkRequestCollector? = null
    /**
     * Volatile because the listener factory from createEventListenerFactory reads it on call
     * threads without holding the monitor.
     */
    @Volatile
    private var initialized: Boolean = false

    /**
     * The caller must hold this object's monitor; only the synchronized
     * createNetworkConfigRefresher calls it.
     */
    private fun createNetworkConfigRefresherLocked(
        baseUrl: HttpUrl,
        callFactory: Call.Factory,
        bundledCatalog: HostRuleMatcher,
        contextStore: NetworkStateTracker,
        nowMillis: () -> Long,
        persistenceDirectory: File?,
        clearPersistentState: (String) -> Unit,
        monotonicNowMillis: () -> Long = SystemClock::elapsedRealtime,
    ): NetworkConfigCoordinator {
        check(initialized) { "network experience is not initialized in the main process" }
        check(refresher == null) { "network config refresher has already been created for this initializer" }
        val configuration = checkNotNull(configuration) { "network experience configuration is unavailable" }
        // Any failure while building the persistent cache or the coordinator becomes one
        // IllegalStateException. The refresher field stays null in that case, so a later call can
        // try again.
        val created = try {
            val persistence = persistenceDirectory?.let { directory ->
                NetworkConfigPersistentCache.create(directory, bundledCatalog, nowMillis, clearPersistentState)
            }
            NetworkConfigCoordinator.create(
                ConfigFetcher.create(baseUrl, callFactory, configuration.appVersion),
                bundledCatalog,
                contextStore,
                nowMillis,
                persistence,
                monotonicNowMillis,
            )
        } catch (e: Exception) {
            throw IllegalStateException("network config persistence is unavailable")
        }
        // The field is set only after the coordinator is built successfully, so a failed attempt
        // is not recorded.
        refresher = created
        return created
    }

    /**
     * Supplies wall-clock time, the constructor's persistence directory and a no-op
     * clearPersistentState callback. The monotonic clock keeps its elapsedRealtime default.
     */
    @Synchronized
    public fun createNetworkConfigRefresher(
        baseUrl: HttpUrl,
        callFactory: Call.Factory,
        bundledCatalog: HostRuleMatcher,
        contextStore: NetworkStateTracker,
    ): NetworkConfigCoordinator = createNetworkConfigRefresherLocked(
        baseUrl = baseUrl,
        callFactory = callFactory,
        bundledCatalog = bundledCatalog,
        contextStore = contextStore,
        nowMillis = { System.currentTimeMillis() },
        persistenceDirectory = persistenceDir,
        clearPersistentState = { },
    )

    @Synchronized
    @JvmOverloads
    public fun createNetworkFeedbackController(
        refresher: NetworkConfigCoordinator,
        configuredTimeBounds: IdentitySnapshotSource? = null,
    ): NetworkFeedbackController {
        check(initialized) { "network experience is not initialized in the main process" }
        // Only accepts the refresher this initializer created; a coordinator built elsewhere fails
        // here.
        check(this.refresher === refresher) { "network config refresher does not belong to this initializer" }
        check(feedbackController == null) {
            "network feedback controller has already been created for this initializer"
        }
        val configuration = checkNotNull(configuration)
        val queue = checkNotNull(eventQueue) { "reliable event queue is unavailable" }
        return NetworkFeedbackController.create(
            configuration = configuration,
            queue = queue,
            currentConfig = refresher,
            identitySource = configuredTimeBounds,
        ).also { controller ->
            feedbackController = controller
        }
    }

    @Synchronized
    public fun createActiveNetworkDiagnosticController(
        refresher: NetworkConfigCoordinator,
        contextStore: NetworkStateTracker,
        resolver: RequestHandler,
        uploader: ReliableNetworkUploader,
        identityProvider: NetworkDiagnosticIdentityProvider,
    ): NetworkActiveDiagnosticController {
        // Checks run in this order: refresher, context store, queue and uploader ownership, then
        // single instance. A ledger is created only after all of them pass.
        check(initialized) { "network experience is not initialized in the main process" }
        check(this.refresher === refresher) { "network config refresher does not belong to this initializer" }
        check(refresher.isSameContextStore(contextStore)) { "network context store does not belong to this refresher" }
        val queue = checkNotNull(eventQueue) { "reliable event queue is unavailable" }
        check(uploader.usesQueue(queue)) { "network uploader does not belong to this initializer" }
        check(diagnosticController == null) { "active network diagnostic controller has already been created" }
        // With the public constructor this directory is never null; it can be null only through
        // the private constructor.
        val directory = checkNotNull(persistenceDir) { "diagnostic persistence is unavailable" }
        val ledger = NetworkDiagnosticBudgetLedger.create(directory) { UUID.randomUUID().toString() }
        // If the ledger reports no storage, this throws before the controller is assigned, so a
        // later call can retry.
        check(ledger.isStorageAvailable) { "diagnostic persistence is unavailable" }
        val configuration = checkNotNull(configuration) { "network experience configuration is unavailable" }

        val controller = NetworkActiveDiagnosticController.create(
            config = configuration,
            contextStore = contextStore,
            resolver = resolver,
            identityProvider = identityProvider,
            configSnapshotProvider = refresher::currentSnapshot,
            budgetLedger = ledger,
            enqueueBatch = uploader::enqueue,
            triggerUpload = uploader::flush,
            nowEpochMillisProvider = { System.currentTimeMillis() },
            uuidProvider = { UUID.randomUUID().toString() },
        )
        diagnosticController = controller
        return controller
    }

    /**
     * Creates an event listener factory that observes calls while initialized and
     * returns [EventListener.NONE] otherwise.
     */
    public fun createEventListenerFactory(
        catalog: HostRuleMatcher,
        store: NetworkStateTracker,
        resolverSource: ResolverSource,
        sink: RequestObservationListener,
        requestIdentityProvider: IdentitySnapshotSource,
    ): EventListener.Factory {
        val requestFactory = NetworkRequestObservationFactory.create(
            catalog = catalog,
            store = store,
            resolverSource = resolverSource,
            sink = sink,
            requestIdentityProvider = requestIdentityProvider,
        )
        // Decided per call: a call that starts before initialize() succeeds gets
        // EventListener.NONE and stays unobserved even after initialization.
        return EventListener.Factory { call ->
            if (initialized) requestFactory.create(call) else EventListener.NONE
        }
    }

    /**
     * Unlike the other factories this one keeps no instance, so each call returns a new uploader
     * on the same queue.
     */
    @Synchronized
    public fun createReliableNetworkUploader(
        baseUrl: HttpUrl,
        callFactory: Call.Factory,
    ): ReliableNetworkUploader {
        check(initialized) { "network experience is not initialized in the main process" }
        val queue = checkNotNull(eventQueue) { "reliable event queue is unavailable" }
        return ReliableNetworkUploader.create(
            queue = queue,
            baseUrl = baseUrl,
            callFactory = callFactory,
            live = !durableQueue,
        )
    }

    @Synchronized
    public fun createRequestCollector(
        refresher: NetworkConfigCoordinator,
        uploader: ReliableNetworkUploader,
        identityProvider: NetworkDiagnosticIdentityProvider,
        fullCaptureConfigVersion: String? = null,
    ): NetworkRequestCollector {
        check(initialized) { "network experience is not initialized in the main process" }
        check(this.refresher === refresher) { "network config refresher does not belong to this initializer" }
        val queue = checkNotNull(eventQueue) { "reliable event queue is unavailable" }
        // The uploader must share this initializer's queue; otherwise collected events would go to
        // a different queue.
        check(uploader.usesQueue(queue)) { "network uploader does not belong to this initializer" }
        check(requestCollector == null) { "request collector has already been created" }

        // Reuses an existing feedback controller or creates one with no identity source. The
        // nested synchronized call re-enters the same monitor, so it does not block.
        val feedback = feedbackController ?: createNetworkFeedbackController(refresher)
        val configuration = checkNotNull(configuration)
        return NetworkRequestCollector(
            app = configuration,
            identityProvider = identityProvider,
            configSnapshot = refresher::currentSnapshot,
            enqueue = uploader::enqueue,
            capture = feedback::capture,
            fullCaptureEnabled = { version ->
                fullCaptureConfigVersion == version && refresher.tryUseCachedConfig(version)
            },
            resetFeedback = feedback::resetBuffer,
        ).also { collector ->
            requestCollector = collector
        }
    }

    /**
     * Initializes the app scope; [config] must satisfy Contract v1.
     */
    @Synchronized
    public fun initialize(config: AppInfo): InitializationResult {
        // Validation runs before the process check, so an invalid config throws even in a non-main
        // process.
        require(config.isValid()) { "configuration does not satisfy Contract v1" }

        if (!mainProcess) {
            return InitializationResult.DISABLED_NON_MAIN_PROCESS
        }

        // A second call with an equal config gets ALREADY_INITIALIZED and one with a different
        // config gets REJECTED_CONFLICT. Neither call changes any state.
        configuration?.let { existing ->
            return if (existing == config) {
                InitializationResult.ALREADY_INITIALIZED
            } else {
                InitializationResult.REJECTED_CONFLICT
            }
        }

        // The queue is null when there is no persistence directory; every factory that needs the
        // queue then fails its checkNotNull.
        val queue = persistenceDir
            ?.let { dir ->
                if (durableQueue) {
                    ReliableEventQueue.create(dir, ReliableEventQueueConfiguration())
                } else {
                    ReliableEventQueue.createForInitializerTesting(dir, ReliableEventQueueConfiguration())
                }
            }

        // The volatile flag is written after the configuration and queue, so a thread that sees
        // initialized as true also sees both fields.
        configuration = config
        eventQueue = queue
        initialized = true
        return InitializationResult.ENABLED
    }

    /**
     * Synchronized, so a caller waits for any initialize() call still in progress before reading
     * the flag.
     */
    @Synchronized
    public fun isInitialized(): Boolean = initialized

    public companion object
}
