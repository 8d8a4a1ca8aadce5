package strategy;

import okhttp3.EventListener;

/**
 * The per-call hook of the network strategy. Routing between Wi-Fi and cellular is decided and reported by
 * the smart-routing interceptor, and DNS outcomes by the DNS, so a call has nothing more to report here.
 */
public class StrategyEventListener extends EventListener {
}
