package payment;

/**
 * The app's payment SDK handler (Alipay, set at start by AlipayPayInitializer).
 */
public final class PayHandlerRegistry {

    private static final PayHandlerRegistry INSTANCE = new PayHandlerRegistry();

    private volatile PayHandler handler;

    public static PayHandlerRegistry getInstance() {
        return INSTANCE;
    }

    private PayHandlerRegistry() {
    }

    public void setHandler(PayHandler handler) {
        this.handler = handler;
    }

    public PayHandler getHandler() {
        return handler;
    }
}
