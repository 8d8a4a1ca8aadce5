/*
 * Builds and caches the Retrofit and OkHttp clients for the app's REST APIs. getInstance keeps one
 * SBClient per base URL in a static map, and all of them share a single OkHttpClient that
 * getOkHttpClient builds lazily from cookies, fixed interceptors, optional smart routing and an
 * optional NetworkConfig. setNetworkConfig has to run before the first getInstance call, because
 * the shared OkHttpClient reads the config only once, when it is built. createIsolateClient
 * instead builds a new, uncached client on every call, with its own small connection pool and
 * dispatcher. One process-wide SseClient is created lazily on top of the OkHttpClient of whichever
 * instance asks for it first.
 */
package com.solvilix.base.http;

import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.RestrictTo;
import androidx.annotation.VisibleForTesting;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.solvilix.base.http.cellular.CellularNetworkManager;
import com.solvilix.base.http.cellular.MobileNetworkOptUtil;
import com.solvilix.base.http.cellular.NetworkTipManager;
import com.solvilix.base.http.cellular.SmartRoutingInterceptor;
import com.solvilix.base.http.converts.PrimitiveConverterFactory;
import com.solvilix.base.http.converts.gson.GsonConverterFactory;
import com.solvilix.base.http.cookiestore.PersistentCookieStore;
import com.solvilix.base.http.cookiestore.SBCookieJar;
import com.solvilix.base.http.eventlistener.CompositeEventListener;
import com.solvilix.base.http.interceptors.BayInterceptor;
import com.solvilix.base.http.interceptors.LoggerInterceptor;
import com.solvilix.base.http.legacy.TimeoutFallbackDnsLegacy;
import com.solvilix.core.network.sse.SseClient;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import interceptor.AppInterceptor;

import okhttp3.ConnectionPool;
import okhttp3.Dispatcher;
import okhttp3.EventListener;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;

import sms.SmsCountDownTimer;

public class SBClient {

  public static final String COOKIE_DOMAIN = "studyapp.example";

  /**
   * Default base URL for getInstance(Context) when the debug switch is off or gives an empty URL.
   * Reassigning it makes later calls create and cache a further client under the new URL, while
   * clients already cached keep the old one.
   */
  public static String BASE_API_URL = "https://rest.studyapp.example/";

  public static String BASE_WEB_URL = "http://www.studyapp.example/";

  /**
   * Base URL of the isolate client and fallback of getInstanceV3; SBRespHandler also compares its
   * host against failed requests to choose its v3 error branch.
   */
  public static String BASE_API_V3_URL = "https://apiv3.studyapp.example/";

  /**
   * HTTP/1.1 only; used by the isolate client always, and by the shared client unless the
   * NetworkConfig enables HTTP/2.
   */
  private static final List<Protocol> DEFAULT_PROTOCOLS =
          Collections.singletonList(Protocol.HTTP_1_1);

  private static final Map<String, SBClient> sSBClientMap = new HashMap<>();

  /**
   * Volatile so the double-checked creation in getSseClient publishes a fully built instance to
   * other threads.
   */
  private static volatile SseClient sSseClient;

  /**
   * Built once by getOkHttpClient and shared by every cached SBClient; the isolate client does not
   * use it.
   */
  private static volatile OkHttpClient sOkHttpClient = null;
  private Retrofit mRetrofit;
  private OkHttpClient mHttpClient;

  /**
   * Merges two optional listener factories. Null is returned only when both are null, so the
   * caller can keep OkHttp's default; when one is null, the other is returned unchanged; otherwise
   * both are wrapped in a CompositeEventListener, in the order factory1 then factory2.
   */
  private static EventListener.Factory composeListenerFactories(final EventListener.Factory factory1, final EventListener.Factory factory2) {
    if (factory1 == null && factory2 == null) {
      return null;
    }
    if (factory1 == null) {
      return factory2;
    }
    if (factory2 == null) {
      return factory1;
    }
    final List<EventListener.Factory> factories = Arrays.asList(factory1, factory2);
    return CompositeEventListener.factory(new CompositeEventListener.EventListenerFactoriesGetter() {
      @Override
      public List<EventListener.Factory> getEventListenerFactories() {
        return factories;
      }
    });
  }

  /**
   * 创建一个独立使用的client,和主库业务解耦
   */
  @RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
  public static SBClient createIsolateClient(Context context) {
    // API 数据格式下划线改 field
    Gson gson = new GsonBuilder()
            .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
            .create();

    SBClient client = new SBClient();
    // A new OkHttpClient is built on every call, and the result is never put in sSBClientMap.
    // Unlike getInstance, the base URL ignores the debug switch and no BayCallAdapterFactory is
    // added.
    client.mHttpClient = createIsolateOkHttpClient(context);
    client.mRetrofit = new Retrofit.Builder()
            .baseUrl(BASE_API_V3_URL)
            .client(client.mHttpClient)
            .addConverterFactory(PrimitiveConverterFactory.create())
            .addConverterFactory(GsonConverterFactory.create(gson))
            .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
            .build();
    return client;
  }

  /**
   * Unlike the shared client, this one has no SmsCountDownTimer, AppInterceptor or smart routing,
   * and it ignores NetworkConfig completely.
   */
  private static OkHttpClient createIsolateOkHttpClient(Context context) {

    // 构建 okhttpclient
    OkHttpClient.Builder builder = new OkHttpClient.Builder()
            .cookieJar(new SBCookieJar(PersistentCookieStore.getIntance(context)))
            // 注意：Interceptors are subject to the mercy of OkHttp and are not guaranteed to be
            // invoked upon every request. For example, if an Interceptor triggers response caching,
            // OkHttp might satisfy an HTTP request with a cached response and never call
            // Interceptor#intercept(Chain).
            .addInterceptor(new BayInterceptor(context))
            .addNetworkInterceptor(new LoggerInterceptor());

    // Zero idle connections means a connection is evicted once it goes idle instead of being kept
    // for reuse, so the one-minute keep-alive has little effect.
    builder.connectionPool(new ConnectionPool(/*最大空闲连接数*/0, /*超时时间*/1, TimeUnit.MINUTES));

    // 设置最大可以同时处理一个主机的连接数
    Dispatcher dispatcher = new Dispatcher();
    // At most two calls run at once on this dispatcher, both overall and per host; further
    // enqueued calls wait in its queue.
    dispatcher.setMaxRequests(2);
    dispatcher.setMaxRequestsPerHost(2);
    builder.dispatcher(dispatcher);

    // 禁用http/2 协议
    builder.protocols(DEFAULT_PROTOCOLS);

    return builder.build();
  }

  /** The REST API client: the debug switch's REST URL when it is on and set, else BASE_API_URL. */
  public static synchronized SBClient getInstance(Context context) {
    // Because clients are cached by URL, switching the debug URL on creates and keeps a second
    // client rather than replacing the first one.
    String debugUrl = HttpDebugUtil.isOn(context) ? HttpDebugUtil.getApiBaseUrl(context) : null;
    return getInstance(context, TextUtils.isEmpty(debugUrl) ? BASE_API_URL : debugUrl);
  }

  public static synchronized SBClient getInstanceV3(Context context) {
    String host = getApiV3Host(context);
    return getInstance(context, host);
  }

  /**
   * Debug on with an empty v3 URL, or debug off, both resolve to BASE_API_V3_URL.
   */
  private static String getApiV3Host(Context context) {
    String result = null;
    if (HttpDebugUtil.isOn(context)) {
      result = HttpDebugUtil.getApiV3BaseUrl(context);
    } else {
      result = BASE_API_V3_URL;
    }
    return TextUtils.isEmpty(result) ? SBClient.BASE_API_V3_URL : result;
  }

  @VisibleForTesting
  public static NetworkConfig getNetworkConfig() {
    // Null until setNetworkConfig is called; getOkHttpClient treats null as "use OkHttp defaults".
    return sNetworkConfig;
  }

  public Retrofit getClient() {
    return this.mRetrofit;
  }

  @VisibleForTesting
  public OkHttpClient getHttpClient() {
    return this.mHttpClient;
  }

  /**
   * The first caller's mHttpClient wins: later calls on any other instance, including an isolate
   * client, get that same SseClient and their own OkHttpClient is ignored.
   */
  public SseClient getSseClient() {
    if (sSseClient == null) {
      synchronized (SBClient.class) {
        if (sSseClient == null) {
          sSseClient = SseClient.create(mHttpClient);
        }
      }
    }
    return sSseClient;
  }

  /**
   * Returns the cached client for baseUrl or builds one. Retrofit rejects a base URL whose path
   * does not end in '/', and because the exception is thrown before the put, nothing is cached in
   * that case.
   */
  public static synchronized SBClient getInstance(Context context, String baseUrl) {
    SBClient client = sSBClientMap.get(baseUrl);
    if (client == null) {
      // API 数据格式下划线改 field
      Gson gson = new GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create();
      client = new SBClient();
      // Every cached client gets the same shared OkHttpClient, so connection pool, cookies and
      // interceptors are common to all base URLs. Only the context of the very first call is used
      // to build it.
      client.mHttpClient = getOkHttpClient(context);
      client.mRetrofit = new Retrofit.Builder()
              .baseUrl(baseUrl)
              .client(client.mHttpClient)
              .addConverterFactory(PrimitiveConverterFactory.create())
              .addConverterFactory(GsonConverterFactory.create(gson))
              .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
              .addCallAdapterFactory(new BayCallAdapterFactory())
              .build();
      sSBClientMap.put(baseUrl, client);
    }
    return client;
  }

  /**
   * Synchronized so that concurrent first calls cannot build two clients. After the first build,
   * context is ignored and the cached client is returned.
   */
  private static synchronized OkHttpClient getOkHttpClient(Context context) {
    if (sOkHttpClient != null) {
      return sOkHttpClient;
    }

    // 构建 okhttpclient
    OkHttpClient.Builder builder = new OkHttpClient.Builder()
            .cookieJar(new SBCookieJar(PersistentCookieStore.getIntance(context)))
            .addInterceptor(new SmsCountDownTimer())
            .addInterceptor(new AppInterceptor())
            // 注意：Interceptors are subject to the mercy of OkHttp and are not guaranteed to be
            // invoked upon every request. For example, if an Interceptor triggers response caching,
            // OkHttp might satisfy an HTTP request with a cached response and never call
            // Interceptor#intercept(Chain).
            .addInterceptor(new BayInterceptor(context));

    // SmartRouting
    final boolean isSBClientNew = MobileNetworkOptUtil.isSBClientNew(context);
    // Smart routing is set up only when the flag is true, and the two managers are initialised
    // before the interceptor is created. The interceptor is kept in a local variable so the
    // finished client can be handed to it after build().
    SmartRoutingInterceptor smartRoutingInterceptor = null;
    if (isSBClientNew) {
      CellularNetworkManager.init(context);
      NetworkTipManager.init(context);
      smartRoutingInterceptor = new SmartRoutingInterceptor(context);
      builder.addInterceptor(smartRoutingInterceptor);
    }

    // 可自定义配置
    final NetworkConfig networkConfig = getNetworkConfig();
    // Custom application interceptors come after the built-in ones, so they run later in the
    // chain, in the order they were added to the config.
    if (networkConfig != null) {
      for (Interceptor interceptor : networkConfig.getCustomInterceptors()) {
        builder.addInterceptor(interceptor);
      }
    }
    // The logger is the first network interceptor, so it sees the request before any custom
    // network interceptor changes it and sees the response after they have handled it.
    builder.addNetworkInterceptor(new LoggerInterceptor());
    if (networkConfig != null) {
      for (Interceptor interceptor : networkConfig.getCustomNetworkInterceptors()) {
        builder.addNetworkInterceptor(interceptor);
      }
    }

    // 可自定义配置
    if (networkConfig != null) {
      // Without a config, OkHttp's own defaults apply to pool, timeouts, ping and dispatcher; with
      // one, the keep-alive is fixed at five minutes. The values are not checked here, so
      // out-of-range numbers, such as a negative timeout or maxRequests below 1, make OkHttp throw
      // while this method runs.
      builder.connectionPool(new ConnectionPool(/*最大空闲连接数*/networkConfig.getMaxIdleConnections(), /*超时时间*/5, TimeUnit.MINUTES));
      builder.readTimeout(networkConfig.getReadTimeoutMs(), TimeUnit.MILLISECONDS);
      builder.writeTimeout(networkConfig.getWriteTimeoutMs(), TimeUnit.MILLISECONDS);
      builder.connectTimeout(networkConfig.getConnectTimeoutMs(), TimeUnit.MILLISECONDS);
      builder.pingInterval(networkConfig.getPingIntervalMs(), TimeUnit.MILLISECONDS);
      // 设置最大可以同时处理一个主机的连接数
      Dispatcher dispatcher = new Dispatcher();
      dispatcher.setMaxRequests(networkConfig.getMaxRequests());
      dispatcher.setMaxRequestsPerHost(networkConfig.getMaxRequestsPerHost());
      builder.dispatcher(dispatcher);
    }

    // OkHttp requires HTTP/1.1 in the protocol list, so HTTP/2 is enabled as a preference with
    // HTTP/1.1 as fallback.
    if (networkConfig != null && networkConfig.getEnableHttp2()) {
      // http/2 协议
      builder.protocols(Arrays.asList(Protocol.HTTP_2, Protocol.HTTP_1_1));
    } else {
      // 禁用http/2 协议
      builder.protocols(DEFAULT_PROTOCOLS);
    }

    // 处理Ipv4 优先
    TimeoutFallbackDns timeoutFallbackDns = null;
    // DNS is replaced only when the config asks for IPv4 first; DnsImplAbUtil then picks between
    // the two resolvers. Only the non-legacy resolver contributes an event listener factory, so
    // the legacy path leaves timeoutFallbackDns null.
    if (networkConfig != null && networkConfig.getIPv4First()) {
      boolean isV4 = DnsImplAbUtil.useV4(context);
      if (isV4) {
        timeoutFallbackDns = new TimeoutFallbackDns(context);
        builder.dns(timeoutFallbackDns);
      } else {
        builder.dns(new TimeoutFallbackDnsLegacy(context));
      }
    }
    // 合并多种 event listener
    EventListener.Factory eventListenerFactory = composeListenerFactories(networkConfig != null ? networkConfig.getEventListenerFactory() : null,
            timeoutFallbackDns != null ? timeoutFallbackDns.connectionEventListenerFactory() : null);
    // When neither the config nor the DNS supplies a factory, OkHttp's default listener stays in
    // place.
    if (eventListenerFactory != null) {
      builder.eventListenerFactory(eventListenerFactory);
    }

    // Assigned before setBaseClient so the interceptor receives the finished client, which is the
    // same client that contains it.
    sOkHttpClient = builder.build();

    // SmartRouting 需要基础 client
    if (smartRoutingInterceptor != null) {
      smartRoutingInterceptor.setBaseClient(sOkHttpClient);
    }

    return sOkHttpClient;
  }

  /**
   * Read only while the shared OkHttpClient is first built; setting it afterwards does not change
   * that client.
   */
  private static NetworkConfig sNetworkConfig;
  public static void setNetworkConfig(NetworkConfig networkConfig) {
    sNetworkConfig = networkConfig;
  }

  public static SseClient getSseClient(Context context) {
    // Goes through the REST client from getInstance(Context), so it builds that client and the
    // shared OkHttpClient first if they don't exist yet.
    return getInstance(context).getSseClient();
  }

  /**
   * Settings for the shared OkHttpClient. The constructor is private, so instances come only from
   * Builder.build(), and after that their fields are only read through getters.
   */
  public static class NetworkConfig {

    private int mMaxIdleConnections;
    private int mConnectTimeoutMs;
    private int mReadTimeoutMs;
    private int mWriteTimeoutMs;
    private int mMaxRequests;
    private int mMaxRequestsPerHost;
    private boolean mEnableHttp2;
    private int mPingIntervalMs;
    private EventListener.Factory mEventListenerFactory;
    private boolean mIPv4First;
    private List<Interceptor> mCustomInterceptors;
    private List<Interceptor> mCustomNetworkInterceptors;

    public int getConnectTimeoutMs() {
      return mConnectTimeoutMs;
    }

    public List<Interceptor> getCustomInterceptors() {
      // Never returns null; a missing list becomes an empty one.
      return mCustomInterceptors == null ? Collections.<Interceptor>emptyList() : mCustomInterceptors;
    }

    public List<Interceptor> getCustomNetworkInterceptors() {
      return mCustomNetworkInterceptors == null ? Collections.<Interceptor>emptyList() : mCustomNetworkInterceptors;
    }

    public boolean getEnableHttp2() {
      return mEnableHttp2;
    }

    public EventListener.Factory getEventListenerFactory() {
      return mEventListenerFactory;
    }

    public boolean getIPv4First() {
      return mIPv4First;
    }

    public int getMaxIdleConnections() {
      return mMaxIdleConnections;
    }

    public int getMaxRequests() {
      return mMaxRequests;
    }

    public int getMaxRequestsPerHost() {
      return mMaxRequestsPerHost;
    }

    public int getPingIntervalMs() {
      return mPingIntervalMs;
    }

    public int getReadTimeoutMs() {
      return mReadTimeoutMs;
    }

    public int getWriteTimeoutMs() {
      return mWriteTimeoutMs;
    }

    private NetworkConfig() {
    }

    public static Builder createBuilder() {
      return new Builder();
    }

    public static class Builder {

      /**
       * Defaults used when a setter is not called: 5 idle connections, 10000 ms for each timeout,
       * 64 requests in total and 5 per host, HTTP/2 off, ping every 20000 ms, IPv4-first off.
       */
      private int mMaxIdleConnections = 5;
      private int mConnectTimeoutMs = 10000;
      private int mReadTimeoutMs = 10000;
      private int mWriteTimeoutMs = 10000;
      private int mMaxRequests = 64;
      private int mMaxRequestsPerHost = 5;
      private boolean mEnableHttp2 = false;
      private int mPingIntervalMs = 20000;
      private EventListener.Factory mEventListenerFactory = null;
      private boolean mIPv4First = false;
      private List<Interceptor> mCustomInterceptors = new ArrayList<>();
      private List<Interceptor> mCustomNetworkInterceptors = new ArrayList<>();

      /**
       * Null is ignored, so chains such as addCustomInterceptor(maybeNull) do not need a check.
       */
      public Builder addCustomInterceptor(Interceptor interceptor) {
        if (interceptor != null) {
          this.mCustomInterceptors.add(interceptor);
        }
        return this;
      }

      public Builder addCustomNetworkInterceptor(Interceptor interceptor) {
        if (interceptor != null) {
          this.mCustomNetworkInterceptors.add(interceptor);
        }
        return this;
      }

      /**
       * The interceptor lists are copied, so changing the builder after build() does not affect
       * configs that were already built.
       */
      public NetworkConfig build() {
        NetworkConfig networkConfig = new NetworkConfig();
        networkConfig.mMaxIdleConnections = this.mMaxIdleConnections;
        networkConfig.mConnectTimeoutMs = this.mConnectTimeoutMs;
        networkConfig.mReadTimeoutMs = this.mReadTimeoutMs;
        networkConfig.mWriteTimeoutMs = this.mWriteTimeoutMs;
        networkConfig.mMaxRequests = this.mMaxRequests;
        networkConfig.mMaxRequestsPerHost = this.mMaxRequestsPerHost;
        networkConfig.mEnableHttp2 = this.mEnableHttp2;
        networkConfig.mPingIntervalMs = this.mPingIntervalMs;
        networkConfig.mEventListenerFactory = this.mEventListenerFactory;
        networkConfig.mIPv4First = this.mIPv4First;
        networkConfig.mCustomInterceptors = new ArrayList<>(this.mCustomInterceptors);
        networkConfig.mCustomNetworkInterceptors = new ArrayList<>(this.mCustomNetworkInterceptors);

        return networkConfig;
      }

      public Builder setConnectTimeoutMs(int connectTimeoutMs) {
        this.mConnectTimeoutMs = connectTimeoutMs;
        return this;
      }

      /**
       * Replaces any interceptors added earlier instead of appending to them; null clears the
       * list.
       */
      public Builder setCustomInterceptors(List<Interceptor> interceptors) {
        this.mCustomInterceptors = interceptors != null ? new ArrayList<>(interceptors)
                : new ArrayList<Interceptor>();
        return this;
      }

      public Builder setCustomNetworkInterceptors(List<Interceptor> interceptors) {
        this.mCustomNetworkInterceptors = interceptors != null ? new ArrayList<>(interceptors)
                : new ArrayList<Interceptor>();
        return this;
      }

      public Builder setEnableHttp2(boolean enableHttp2) {
        this.mEnableHttp2 = enableHttp2;
        return this;
      }

      public Builder setEventListenerFactory(EventListener.Factory eventListenerFactory) {
        this.mEventListenerFactory = eventListenerFactory;
        return this;
      }

      /**
       * Takes no argument, so it can only switch IPv4-first on; a builder cannot turn it back off.
       */
      public Builder setIPv4First() {
        this.mIPv4First = true;
        return this;
      }

      public Builder setMaxIdleConnections(int maxIdleConnections) {
        this.mMaxIdleConnections = maxIdleConnections;
        return this;
      }

      public Builder setMaxRequests(int maxRequests) {
        this.mMaxRequests = maxRequests;
        return this;
      }

      public Builder setMaxRequestsPerHost(int maxRequestsPerHost) {
        this.mMaxRequestsPerHost = maxRequestsPerHost;
        return this;
      }

      public Builder setPingIntervalMs(int pingIntervalMs) {
        this.mPingIntervalMs = pingIntervalMs;
        return this;
      }

      public Builder setReadTimeoutMs(int readTimeoutMs) {
        this.mReadTimeoutMs = readTimeoutMs;
        return this;
      }

      public Builder setWriteTimeoutMs(int writeTimeoutMs) {
        this.mWriteTimeoutMs = writeTimeoutMs;
        return this;
      }

      private Builder() {
      }
    }
  }
}
