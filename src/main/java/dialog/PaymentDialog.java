/*
 * Builds an AlertDialog in the constructor with the product name as title and the amount after a
 * yuan sign; its positive button starts the Alipay flow. That flow asks the payment service for a
 * signed order string on an io thread, passes it to the registered pay handler, and handles the
 * handler's result string back on the main thread. The result is split into key/value fields,
 * mapped to an outcome, shown as a toast and broadcast. A failure anywhere in the chain takes the
 * error path and is broadcast as "fail".
 */
package dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.text.TextUtils;

import com.google.gson.JsonObject;
import com.solvilix.lib.runtime.ui.Renderable;

import java.util.HashMap;
import java.util.Map;

import app.scheduler.MainSchedulers;
import events.ChannelResultEvent;
import logging.Logger;
import payment.PayHandler;
import payment.PayHandlerRegistry;
import payment.PaymentServiceImpl;
import rx.schedulers.Schedulers;

/**
 * Shows what is paid for (name and amount) and pays it with Alipay: the server signs the order,
 * the Alipay SDK pays. The SDK's answer goes back to the page (a toast with its memo) and out as
 * the app's payment result broadcast ("success", "cancel" or "fail").
 */
public class PaymentDialog {

    private final Renderable target;
    private final JsonObject args;
    private final PaymentServiceImpl service;
    private final AlertDialog dialog;

    public PaymentDialog(Renderable target, String amount, String productName, JsonObject args,
                         PaymentServiceImpl service) {
        this.target = target;
        this.args = args;
        this.service = service;
        // The dialog is built once, so each show call reuses the same instance; the negative
        // button has no listener and only dismisses it.
        this.dialog = new AlertDialog.Builder(target.getContext())
                .setTitle(productName)
                .setMessage("¥" + amount)
                .setPositiveButton("支付宝支付", (d, which) -> payWithAlipay())
                .setNegativeButton("取消", null)
                .create();
    }

    public void show() {
        dialog.show();
    }

    private void payWithAlipay() {
        PayHandler handler = PayHandlerRegistry.getInstance().getHandler();
        // With no registered handler the user only sees a toast: no progress dialog opens and no
        // result is broadcast.
        if (handler == null) {
            target.showToast("支付不可用");
            return;
        }
        // The cast requires the Renderable's context to be an Activity, which both the order call
        // and the pay handler receive.
        Activity activity = (Activity) target.getContext();
        target.showProgressDialog();
        // The pay call sits inside map and returns its result string directly, so it also runs on
        // the io scheduler; only the result and error callbacks move to the main thread.
        service.createAlipayOrder(activity, args)
                .map(orderString -> handler.pay(activity, orderString, true))
                .subscribeOn(Schedulers.io())
                .observeOn(MainSchedulers.get())
                .subscribe(this::onPayResult, e -> {
                    // An error from the order request or from the pay call closes the progress
                    // dialog and is broadcast as a failure.
                    Logger.error("PaymentDialog", e);
                    target.dismissProgressDialog();
                    target.showToast("支付失败: " + e.getMessage());
                    ChannelResultEvent.send(activity, "fail");
                });
    }

    /**
     * Alipay's answer: resultStatus={9000};memo={...};result={...}; 9000 is paid, 6001 cancelled.
     */
    private void onPayResult(String result) {
        target.dismissProgressDialog();
        Map<String, String> fields = parse(result);
        String status = fields.get("resultStatus");
        // Example: "resultStatus={6001};memo={...}" gives cancel; a missing status or any other
        // code, such as 4000, gives fail.
        String outcome = "9000".equals(status) ? "success" : "6001".equals(status) ? "cancel" : "fail";
        String memo = fields.get("memo");
        // The SDK's memo is shown when present; the fixed success or failure text is used only
        // when the memo is empty or absent.
        target.showToast(TextUtils.isEmpty(memo) ? ("success".equals(outcome) ? "支付成功" : "支付失败") : memo);
        ChannelResultEvent.send(target.getContext(), outcome);
    }

    private static Map<String, String> parse(String result) {
        Map<String, String> fields = new HashMap<>();
        if (result == null) return fields;
        // Each ';'-separated piece is read as key=value split at its first '='; pieces without '='
        // are skipped, and a repeated key keeps its last value.
        for (String part : result.split(";")) {
            int eq = part.indexOf('=');
            if (eq < 0) continue;
            String value = part.substring(eq + 1).trim();
            // One pair of enclosing braces is removed after trimming, e.g. " {9000}" becomes 9000.
            if (value.startsWith("{") && value.endsWith("}")) value = value.substring(1, value.length() - 1);
            fields.put(part.substring(0, eq).trim(), value);
        }
        return fields;
    }
}
