package analytics;

import startup.Initializer;

/**
 * Boot step of the analytics area. The analytics SDK itself is started by device.ModuleInitializer (skipped in
 * debug builds) and the channel by {@link ChannelInitializer}; nothing in the code asks more of this step.
 */
public class AnalyticsInitializer implements Initializer {
}
