/*
 * Part of the backend stand-in (see ApiServer): payment orders. The app posts a pay link's
 * arguments (name, amount, ...) and gets back the order string it hands to the Alipay SDK; the
 * stand-in signs nothing (sign=unsigned), so no payment can succeed with it. Orders stay unpaid.
 */
package server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public final class PaymentHandler {

    static final String PATH_ALIPAY_ORDERS = "/api/v3/payment/alipay/orders";

    private final AtomicLong mNextId = new AtomicLong(1);
    private final Map<String, JsonObject> mOrders = new ConcurrentHashMap<>();

    void register(ApiServer server) {
        server.route("POST", PATH_ALIPAY_ORDERS, this::createAlipayOrder);
    }

    /** The orders made so far, by id (the pay link's arguments plus "status"). */
    public Map<String, JsonObject> getOrders() {
        return mOrders;
    }

    private void createAlipayOrder(ApiServer.Exchange exchange) throws IOException {
        JsonElement parsed = JsonParser.parseString(exchange.body());
        JsonObject args = parsed.isJsonObject() ? parsed.getAsJsonObject() : new JsonObject();
        if (!args.has("name") || !args.has("amount")) {
            exchange.sendError(400, "name and amount are required");
            return;
        }
        String id = String.valueOf(mNextId.getAndIncrement());
        JsonObject order = args.deepCopy();
        order.addProperty("status", "unpaid");
        mOrders.put(id, order);
        String bizContent = "{\"out_trade_no\":\"" + id + "\",\"total_amount\":\"" + args.get("amount").getAsString()
                + "\",\"subject\":\"" + args.get("name").getAsString() + "\",\"product_code\":\"QUICK_MSECURITY_PAY\"}";
        String orderString = "app_id=2021000000000000&method=alipay.trade.app.pay&charset=utf-8&version=1.0"
                + "&biz_content=" + URLEncoder.encode(bizContent, StandardCharsets.UTF_8.name()) + "&sign=unsigned";
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("order_id", id);
        body.put("order_string", orderString);
        exchange.sendJson(200, body);
    }
}
