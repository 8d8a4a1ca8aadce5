/*
 * Starts network experience monitoring once privacy is accepted, only in the main process, and
 * drives it from app foreground and background callbacks. createRuntime builds the library pieces
 * (state tracker, context monitor, config refresher, uploader, request collector and active
 * diagnostic controller) and packs them into a ProductionRuntime. While the app is in the
 * foreground, that runtime runs a 30-second tick on one daemon scheduler thread, which flushes
 * collected windows, uploads and refreshes config as RefreshPolicy decides. The public entry
 * points are synchronized and wrap their work in runSafely, so failures are logged instead of
 * reaching the host app.
 */
package com.velrator.goods.networkexperience

import android.app.Activity
import android.app.Application
import android.content.Context
import android.util.Log
import com.solvilix.base.http.SBClient
import com.solvilix.base.http.SolvilixUserAgent
import com.solvilix.base.http.eventlistener.CompositeEventListener.EventListenerFactoriesGetter
import com.solvilix.biz.common.UserSession
import com.solvilix.kit.BayUtilMisc
import com.solvilix.lib.networkexperience.AndroidNetworkContextMonitor
import com.solvilix.lib.networkexperience.InitializationResult
import com.solvilix.lib.networkexperience.NetworkAppState
import com.solvilix.lib.networkexperience.NetworkExperienceInitializer
import com.solvilix.lib.networkexperience.NetworkFeedbackController
import com.solvilix.lib.networkexperience.NetworkHealthCloseReason
import com.solvilix.lib.networkexperience.NetworkRequestCollector
import com.solvilix.lib.networkexperience.NetworkType
import com.solvilix.lib.networkexperience.ReliableNetworkUploader
import com.solvilix.lib.networkexperience.RequestIdentityStore
import com.solvilix.lib.networkexperience.RequestType
import com.solvilix.lib.networkexperience.ResolverSource
import com.solvilix.lib.networkexperience.AppInfo
import com.solvilix.lib.networkexperience.NetworkStateTracker
import com.solvilix.lib.networkexperience.NetworkActiveDiagnosticController
import com.solvilix.lib.networkexperience.RequestIdentityProvider
import com.solvilix.lib.networkexperience.RequestRouter
import com.solvilix.lib.networkexperience.HostRuleMatcher
import com.solvilix.lib.networkexperience.NetworkConfigCoordinator
import com.solvilix.lib.networkexperience.NetworkDiagnosticListener
import com.solvilix.lib.networkexperience.ConfigUpdate
import com.solvilix.lib.networkexperience.bizcore.BizCoreNetworkExperienceAdapter
import com.solvilix.lib.networkexperience.bizcore.CredentialClient
import com.solvilix.lib.networkexperience.bizcore.HttpClientFactory
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import account.AccountEventRegistry
import account.AccountListener
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import startup.Initializer
import lifecycle.AppForegroundTracker

internal class NetworkExperienceBootstrap(
  private val application: Application,
) : Initializer, AppForegroundTracker.ForegroundCallback {
  /**
   * Read by eventListenerFactoriesGetter outside the lock, so it is volatile to make a newly
   * created runtime visible on other threads. It stays null if createRuntime throws.
   */
  @Volatile
  private var runtime: ProductionRuntime? = null
  /**
   * This is set before the runtime is built, so a failed build is not retried on a later call.
   */
  private var privacyInitialized = false
  /**
   * This is remembered so that a runtime created while the app is already in the foreground starts
   * ticking at once.
   */
  private var foreground = false
  /**
   * Until a runtime exists, or if reading it fails, this getter supplies an empty list, so HTTP
   * clients get no monitoring listeners.
   */
  val eventListenerFactoriesGetter = EventListenerFactoriesGetter { runSafely(emptyList()) { runtime?.listenerFactoriesGetter?.eventListenerFactories.orEmpty() } }

  @Synchronized override fun initWhenPrivacyAccepted(context: Context) {
    // Only the main process starts network monitoring.
    if (privacyInitialized ||
      BayUtilMisc.getProcessName(application) != application.packageName
    ) {
      return
    }
    privacyInitialized = true
    // If createRuntime throws, runtime keeps its null value and runSafely only logs.
    runSafely(Unit) { runtime = createRuntime() ; if (foreground) runtime?.onForeground() }
  }

  @Synchronized override fun onForeground(activity: Activity?) {
    foreground = true
    runSafely(Unit) { runtime?.onForeground() }
  }

  @Synchronized override fun onBackground() {
    foreground = false
    runSafely(Unit) { runtime?.onBackground() }
  }
  private fun createRuntime(): ProductionRuntime {
    val initializer = NetworkExperienceInitializer(application)
    val result = initializer.initialize(
      AppInfo(appId = "goods", appVersion = "1.1.700", buildNumber = "11700"),
    )
    // Any other initialization result throws IllegalStateException here, before the monitor or
    // scheduler exist.
    check(result == InitializationResult.ENABLED || result == InitializationResult.ALREADY_INITIALIZED)
    // Only requests to the V3 API host are classified as RequestType.API.
    val matcher = HostRuleMatcher(listOf(RequestRouter(SBClient.BASE_API_V3_URL.toHttpUrl().host, RequestType.API, emptyList())))
    val contextStore = NetworkStateTracker()
    val monitor = AndroidNetworkContextMonitor(application, contextStore)
    // A single daemon thread runs every tick and every pendingTick change one after another, and
    // it does not keep the process alive.
    val scheduler = Executors.newSingleThreadScheduledExecutor { Thread(it, "network-experience-schedule").apply { isDaemon = true } }
    // Any failure after the monitor and scheduler exist, including a failed monitor start or cast,
    // stops both before the error is rethrown to runSafely.
    return try {
      check(monitor.start())
      val rawCallFactory = SBClient.getInstanceV3(application)
      val adapter = BizCoreNetworkExperienceAdapter
      val okHttpClient = adapter.callFactoryFor(rawCallFactory) as OkHttpClient
      val firstPartyClient = HttpClientFactory.buildClient(okHttpClient, SolvilixUserAgent.get())
      // The empty final segment ends the path with a slash, so the library's relative paths
      // resolve under mobileexperience.
      val serviceV3Root = SBClient.BASE_API_V3_URL.toHttpUrl()
        .newBuilder()
        .addPathSegment("mobileexperience")
        .addPathSegment("")
        .build()
      val identityStore = RequestIdentityStore(application.noBackupFilesDir, "goods")
      // Request identity is tied to the current session user id and stored under noBackupFilesDir.
      val identity = RequestIdentityProvider(identityStore) { UserSession.getUserId(application) }
      val config = initializer.createNetworkConfigRefresher(serviceV3Root, firstPartyClient, matcher, contextStore)
      val uploader = initializer.createReliableNetworkUploader(serviceV3Root, firstPartyClient)
      val credentialClient = adapter.createHTTPDNSCredentialClient(application, rawCallFactory, serviceV3Root)
      val tokenProvider = adapter.createEMASHTTPDNSDiagnosticResolver(application, credentialClient::currentCredentials)
      val installation = InstallationIdentity(application.noBackupFilesDir)
      val controller = initializer.createNetworkFeedbackController(config, identity)
      // The listener returned here is installed through the adapter only after the runtime is
      // fully built.
      val feedbackListener = controller.resetFeedback(installation, uploader)
      val collector = initializer.createRequestCollector(config, uploader, installation)
      val activeDiagnostic = initializer.createActiveNetworkDiagnosticController(config, contextStore, tokenProvider, uploader, installation)
      // The sink passes each request event to both the collector and the active diagnostic
      // controller.
      val listenerFactories = adapter.eventListenerFactories(
        initializer = initializer, catalog = matcher, store = contextStore,
        resolverSource = ResolverSource.SYSTEM_DNS,
        sink = { collector.onEvent(it); activeDiagnostic.submit(it) },
        requestIdentityProvider = identity,
      )
      ProductionRuntime(
        listenerFactoriesGetter = listenerFactories,
        contextStore = contextStore,
        configRefresher = config,
        credentialClient = credentialClient,
        uploader = uploader,
        controller = activeDiagnostic,
        collector = collector,
        monitor = monitor,
        scheduler = scheduler,
      ).also {
        // These global registrations happen only after every component has been built. A session
        // start or refresh resets the feedback controller.
        AccountEventRegistry.register(ControllerRefreshListener(controller))
        adapter.installFeedbackBridge(feedbackListener)
      }
    } catch (error: Throwable) {
      monitor.stop()
      scheduler.shutdownNow()
      throw error
    }
  }

  private class ProductionRuntime(
    val listenerFactoriesGetter: EventListenerFactoriesGetter,
    private val contextStore: NetworkStateTracker,
    private val configRefresher: NetworkConfigCoordinator,
    private val credentialClient: CredentialClient,
    private val uploader: ReliableNetworkUploader,
    private val controller: NetworkActiveDiagnosticController,
    private val collector: NetworkRequestCollector,
    private val monitor: AndroidNetworkContextMonitor,
    private val scheduler: ScheduledExecutorService,
  ) {
    /**
     * pendingTick is read and written only on the scheduler thread, so it needs no lock.
     */
    private val decider = RefreshPolicy()
    private var pendingTick: ScheduledFuture<*>? = null

    fun onForeground() {
      // The app state is set at once on the caller's thread, and the timer work is queued to the
      // scheduler.
      contextStore.setAppState(NetworkAppState.FOREGROUND)
      runSafely(Unit) { scheduler.execute { runSafely(Unit) {
        // A repeated foreground call finds the timer already running and does not stack a second
        // one.
        if (pendingTick != null) return@runSafely
        // The first tick runs at once with foreground set to true. After that, each later tick
        // starts 30 seconds after the previous one ends.
        tick(true)
        pendingTick = scheduler.scheduleWithFixedDelay({ runSafely(Unit) { tick() } }, 30, 30, TimeUnit.SECONDS)
      } } }
    }

    fun onBackground() {
      contextStore.setAppState(NetworkAppState.BACKGROUND)
      // Pending active diagnostics are cancelled on the caller's thread, before the queued flush
      // runs.
      controller.cancelPending()
      runSafely(Unit) { scheduler.execute { runSafely(Unit) {
        // cancel(false) lets a tick that is already running finish before the BACKGROUND flush
        // closes the window.
        pendingTick?.cancel(false)
        pendingTick = null
        collector.flush(NetworkHealthCloseReason.BACKGROUND)
      } } }
    }

    private fun tick(foreground: Boolean = false) {
      val network = contextStore.snapshot(ResolverSource.SYSTEM_DNS)
      // A network type of NONE is passed as having no network.
      val decision = decider.decide(System.currentTimeMillis(), network.networkEpoch, network.networkType != NetworkType.NONE, foreground)
      // A network change closes the window now with NETWORK_CHANGE. Otherwise it is a
      // FIVE_MINUTES close, made only once the window is past its rollover. The upload runs in the
      // completion block, after the flush.
      collector.flush(
        reason = if (decision.networkChanged) NetworkHealthCloseReason.NETWORK_CHANGE else NetworkHealthCloseReason.FIVE_MINUTES,
        closeExpiredOnly = !decision.networkChanged,
      ) {
        // The upload result is ignored, and a failed upload only logs.
        if (decision.upload) runSafely(Unit) { uploader.upload {} }
      }
      // Credentials and config are refreshed in separate runSafely calls, so a failed credential
      // refresh still lets the config request go out.
      if (decision.refresh) {
        runSafely(Unit) { credentialClient.refresh() }
        // Config updates are received and discarded here.
        runSafely(Unit) { configRefresher.requestConfig(object : NetworkDiagnosticListener { override fun onEvent(update: ConfigUpdate) = Unit }) }
      }
    }
  }

  /**
   * Resets the feedback controller whenever an account session starts or refreshes.
   */
  private class ControllerRefreshListener(private val controller: NetworkFeedbackController) : AccountListener {
    override fun onSessionStart(context: Context?, oldValue: String?) = controller.reset()
    override fun onSessionRefresh(context: Context?, oldValue: String?) = controller.reset()
  }

  /**
   * Errors other than LinkageError, such as OutOfMemoryError, are not caught and still propagate
   * to the caller.
   */
  private companion object {
    // Runs the operation; on failure or a missing monitoring class it logs and returns the fallback.
    fun <T> runSafely(fallback: T, operation: () -> T): T = try { operation() } catch (_: LinkageError) { Log.w("NetworkExperience", "Monitoring component unavailable"); fallback } catch (_: Exception) { Log.w("NetworkExperience", "Monitoring operation failed"); fallback }
  }
}
