package com.solvilix.core.apm;

/**
 * The sample rates of the last Sentry config, as stored in the "sentry_config" preference (JSON).
 */
public class SentryConfig {
    public Double apiSampleRate;
    public Double apiOverseaSampleRate;
    public Double apiSlowSampleRate;
}
