/*
 * Decides for each request whether to send it down the normal OkHttp chain or through a separate
 * cellular-bound client, and reports the outcomes to the shared SmartNetworkSelector. intercept
 * first lets requests that carry the SSE tag, or were already rerouted to cellular, pass straight
 * through. While the selector's breaker says to use cellular, it goes straight to cellular.
 * Otherwise it proceeds on the chain, reporting Wi-Fi successes and recoverable Wi-Fi failures,
 * and after a reported failure it may retry once through sendViaCellular. That path needs
 * setBaseClient to have been called; until then every cellular attempt returns null and requests
 * behave as if no rerouting existed.
 */
package com.solvilix.base.http.cellular;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.solvilix.core.network.sse.SseRequestTag;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Routes requests over Wi-Fi or cellular depending on the circuit breaker state,
 * and fails over to cellular when a Wi-Fi request fails.
 */
public class SmartRoutingInterceptor implements Interceptor {

    private static final String TAG = "SmartRoutingInterceptor";
    private final Context mContext;
    private OkHttpClient mBaseClient;

    public SmartRoutingInterceptor(Context context) {
        // Keeps the application context rather than the one passed in, and initializes the shared
        // selector with it before any request arrives.
        this.mContext = context.getApplicationContext();
        // Initialize the selector logic
        SmartNetworkSelector.getInstance().initialize(mContext);
    }

    /**
     * CellularOkHttpClientProvider derives the cellular client from this client's configuration;
     * until it is set, sendViaCellular returns null.
     */
    public void setBaseClient(OkHttpClient client) {
        this.mBaseClient = client;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request originalRequest = chain.request();
        SmartNetworkSelector selector = SmartNetworkSelector.getInstance();

        // 0. Bypass Check (Tagged Requests / Already Routed)
        if (originalRequest.tag(SseRequestTag.class) != null) {
            return chain.proceed(originalRequest);
        }

        // sendViaCellular adds this header, so a cellular copy that passes through this
        // interceptor again goes straight down the chain instead of being rerouted once more.
        if ("true".equals(originalRequest.header("X-Cellular-Routed"))) {
            return chain.proceed(originalRequest);
        }

        // 1. Check Circuit Breaker
        // 如果熔断器开启，跳过 Wi-Fi 尝试，直接走 Cellular
        if (selector.shouldRouteToCellular()) {
            Log.i(TAG, "Circuit breaker OPEN. Routing directly to cellular for: " + originalRequest.url());
            // An IOException thrown here propagates directly to the caller, since this call sits
            // outside the try block below; only a null result falls through to the Wi-Fi attempt.
            Response response = sendViaCellular(originalRequest, chain);
            if (response != null) {
                return response;
            }
            // 如果蜂窝网络不可用，继续尝试 Wi-Fi (Chain.proceed)
        }

        // 2. Try Primary Route (Standard Chain / Wi-Fi)
        try {
            Response response = chain.proceed(originalRequest);

            // Only 2xx responses count as Wi-Fi successes, and only when Wi-Fi is the active
            // network at the moment the response returns; other status codes are returned without
            // any report.
            if (response.isSuccessful() && isWifiConnected()) {
                selector.reportWifiSuccess();
            }
            return response;
        } catch (IOException e) {
            // 3. Analyze Failure
            if (isRecoverable(e) && isWifiConnected()) { // Make sure we were on Wi-Fi
                Log.w(TAG, "Wi-Fi request failed (" + e.getClass().getSimpleName() + "). Reporting failure.");

                // Trigger Circuit Breaker logic
                selector.reportWifiFailure();

                // 4. Attempt Failover only if cellular assist is enabled
                if (NetworkOptimizationHelper.isCellularAssistEnabled()) {
                    Log.i(TAG, "Attempting failover to cellular...");
                    long fallbackStartTime = System.currentTimeMillis();
                    // If this cellular attempt throws, its exception replaces e for the caller; a
                    // null result leads to rethrowing e below.
                    Response fallbackResponse = sendViaCellular(originalRequest, chain);
                    if (fallbackResponse != null) {
                        Log.i(TAG, "Failover successful!");

                        // Track Success
                        if (selector.shouldTrackFailoverSuccess()) {
                             // Tracking errors are swallowed, so a successful fallback response is
                             // returned regardless of what tracking does.
                             try {
                                long duration = System.currentTimeMillis() - fallbackStartTime;
                                CellularNetworkTracker.trackFailoverSuccess(mContext, duration, fallbackResponse.code());
                             } catch (Exception t) {}
                        }
                        return fallbackResponse;
                    }
                }
            }

            // Fallback failed or not enabled, throw original
            throw e;
        }
    }

    private boolean isRecoverable(IOException e) {
        return e instanceof SocketTimeoutException ||
                e instanceof ConnectException ||
                e instanceof UnknownHostException;
    }

    /**
     * Uses the legacy NetworkInfo API and answers false for a missing context or service, no
     * active network, or any exception, so uncertainty is treated as not being on Wi-Fi.
     */
    private boolean isWifiConnected() {
        try {
            if (mContext == null) return false;
            ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm == null) return false;
            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            return activeNetwork != null && activeNetwork.isConnected() && activeNetwork.getType() == ConnectivityManager.TYPE_WIFI;
        } catch (Exception e) {
            Log.w(TAG, "Failed to check Wi-Fi status", e);
            return false;
        }
    }

    private Response sendViaCellular(Request request, Chain chain) throws IOException {
        if (mBaseClient == null) {
            Log.e(TAG, "Base client not set in SmartRoutingInterceptor. Cannot clone configuration.");
            return null;
        }

        OkHttpClient cellularClient = CellularOkHttpClientProvider.getClient(mBaseClient);
        if (cellularClient == null) {
            Log.w(TAG, "Cellular network not available. Cannot route.");
            return null;
        }

        Request cellularRequest = request.newBuilder()
                .header("X-Cellular-Routed", "true") // Add header to indicate cellular routing
                .build();

        // Executes a separate synchronous call on the calling thread instead of chain.proceed, so
        // the response comes from the cellular client's own stack.
        return cellularClient.newCall(cellularRequest).execute();
    }

    /**
     * Sends a local broadcast with no extras for the UI layer; any failure is only logged.
     */
    private void showNetworkTip() {
        // Send broadcast to the UI layer to show a "Network Slow" tip
        try {
            if (mContext != null) {
                android.content.Intent intent = new android.content.Intent("com.solvilix.tools.media.network.ACTION_REQUEST_SHOW_TIP");
                LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
            }
        } catch (Exception e) {
            Log.e(TAG, "Failed to send network tip broadcast", e);
        }
    }
}
