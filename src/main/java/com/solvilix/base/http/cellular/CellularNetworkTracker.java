/*
 * Sends analytics events about cellular failover and circuit-breaker state changes. Each public
 * track method first asks shouldTrack, which needs a non-null context and the cellular tracking
 * A/B group from MobileNetworkOptUtil. It then builds a parameter map stamped with the current
 * time and hands it to sendEvent. sendEvent copies the entries into an Event builder from
 * EventTracker and sends it. Exceptions from the group check or the send are swallowed, so callers
 * on a network path are not interrupted by tracking.
 */
package com.solvilix.base.http.cellular;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

import tracking.Event;

import tracking.EventTracker;

public class CellularNetworkTracker {
    private static final String TAG = "CellularNetworkTracker";

    // 事件名称定义
    private static final String EVENT_FAILOVER_SUCCESS = "arch-cellular_failover_success";
    private static final String EVENT_CIRCUIT_BREAKER_OPEN = "arch-cellular_circuit_breaker_open";
    private static final String EVENT_CIRCUIT_BREAKER_CLOSE = "arch-cellular_circuit_breaker_close";

    /**
     * 熔断器关闭事件
     */
    public static void trackCircuitBreakerClose(Context context, String stateBefore, long cellularDurationMs, String recoveryReason) {
        if (!shouldTrack(context)) return;

        Map<String, Object> params = new HashMap<>();
        params.put("state_before", stateBefore);
        params.put("cellular_duration_ms", cellularDurationMs);
        params.put("recovery_reason", recoveryReason);
        // The timestamp is the device wall clock at the moment the track method runs, not a time
        // supplied by the caller.
        params.put("timestamp", System.currentTimeMillis());

        sendEvent(EVENT_CIRCUIT_BREAKER_CLOSE, params);
    }

    /**
     * 熔断器开启事件
     */
    public static void trackCircuitBreakerOpen(Context context, int failureCount, String triggerReason, String stateBefore) {
        if (!shouldTrack(context)) return;

        Map<String, Object> params = new HashMap<>();
        params.put("failure_count", failureCount);
        params.put("trigger_reason", triggerReason);
        params.put("state_before", stateBefore);
        params.put("timestamp", System.currentTimeMillis());

        sendEvent(EVENT_CIRCUIT_BREAKER_OPEN, params);
    }

    /**
     * 故障转移成功事件
     */
    public static void trackFailoverSuccess(Context context, long failoverDurationMs, int responseCode) {
        if (!shouldTrack(context)) return;

        Map<String, Object> params = new HashMap<>();
        params.put("failover_duration_ms", failoverDurationMs);
        params.put("response_code", responseCode);
        params.put("timestamp", System.currentTimeMillis());

        sendEvent(EVENT_FAILOVER_SUCCESS, params);
    }

    /**
     * Returns false for a null context, and also when the A/B lookup throws, so a config failure
     * turns tracking off instead of failing the caller.
     */
    private static boolean shouldTrack(Context context) {
        if (context == null) {
            return false;
        }

        try {
            return MobileNetworkOptUtil.isTrackingEnabled(context);
        } catch (Exception e) {
            // Silent failure - if we can't check the config, don't track
            return false;
        }
    }

    /**
     * A null params map still sends the bare event. Entries go into the builder in HashMap
     * iteration order, which is unspecified.
     */
    private static void sendEvent(String eventName, Map<String, Object> params) {
        try {
            Event builder = EventTracker.getInstance().event(eventName);
            if (params != null) {
                for (Map.Entry<String, Object> entry : params.entrySet()) {
                    builder.put(entry.getKey(), entry.getValue());
                }
            }
            builder.send();
        } catch (Exception e) {
            // Silent failure
        }
    }
}
