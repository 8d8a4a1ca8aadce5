package com.solvilix.lib.networkexperience

/**
 * What the collector knows about one network_request event besides the observation itself: its
 * id, the app, the device context at request start, the config version, the request and logical
 * request ids, and the sampling decision.
 */
class RequestMetadata(
    val eventId: String,
    val app: AppInfo,
    val deviceInfo: DeviceInfo2,
    val configVersion: String,
    val requestId: String,
    val traceId: String,
    val sampleDecision: SampleDecision,
)
