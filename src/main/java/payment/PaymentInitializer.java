package payment;

import android.content.Context;

import app.pay.AlipayPayInitializer;
import service.ServiceLocator;
import startup.Initializer;

/**
 * Registers the payment service and the Alipay pay handler.
 */
public class PaymentInitializer implements Initializer {

    @Override
    public void init(Context context) {
        ServiceLocator.getInstance().register(PaymentService.class, new PaymentServiceImpl());
        AlipayPayInitializer.initialize();
    }
}
