package payment;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.Keep;

import com.google.gson.JsonObject;
import com.solvilix.base.http.SBClient;
import com.solvilix.lib.runtime.ui.Renderable;

import dialog.PaymentDialog;
import retrofit2.http.Body;
import retrofit2.http.POST;
import rx.Observable;

/**
 * Pays through the registered payment SDK: the server makes the order from the pay link's
 * arguments and signs it, the SDK pays it.
 */
public class PaymentServiceImpl implements PaymentService {

    interface Api {
        @POST("api/v3/payment/alipay/orders")
        Observable<AlipayOrder> createAlipayOrder(@Body JsonObject args);
    }

    @Keep
    static final class AlipayOrder {
        String order_id;
        String order_string;
    }

    @Override
    public PaymentDialog createPaymentDialog(Renderable target, String amount, String productName, JsonObject args) {
        if (!(target.getContext() instanceof Activity)) {
            return null;
        }
        return new PaymentDialog(target, amount, productName, args, this);
    }

    /**
     * The signed order string for the pay link's arguments.
     */
    public Observable<String> createAlipayOrder(Context context, JsonObject args) {
        return SBClient.getInstanceV3(context).getClient().create(Api.class)
                .createAlipayOrder(args)
                .map(order -> order.order_string);
    }
}
