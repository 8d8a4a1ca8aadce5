/*
 * Registers with PayHandlerRegistry a handler that builds a new Alipay PayTask for each call and
 * returns its result for the given order string and loading flag.
 */
package app.pay;

import android.app.Activity;

import com.alipay.sdk.app.PayTask;

import payment.PayHandler;
import payment.PayHandlerRegistry;

/**
 * 支付宝支付初始化器
 */
public class AlipayPayInitializer {

    /**
     * 初始化支付宝支付处理器
     * 向 PayHandlerRegistry 注册支付宝支付实现
     */
    public static void initialize() {
        PayHandlerRegistry.getInstance().setHandler(
            new PayHandler() {
                @Override
                public String pay(Activity activity, String paySign, boolean loading) {
                    PayTask alipay = new PayTask(activity);
                    // The result string is returned unchanged to the caller.
                    return alipay.pay(paySign, loading);
                }
            }
        );
    }
}
