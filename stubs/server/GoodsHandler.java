/*
 * Part of the backend stand-in (see ApiServer): the goods page's endpoints. The membership
 * benefits the interstitial advert asks for (GoodsMembershipApi: {"objects":[{benefit_code,
 * status}]}; none unless a test grants one).
 */
package server;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class GoodsHandler {

    static final String PATH_SWITCH_BENEFITS = "/goods/api/v1/membership/switch-benefits";

    private final Map<String, String> mBenefits = Collections.synchronizedMap(new LinkedHashMap<>());

    void register(ApiServer server) {
        server.route("GET", PATH_SWITCH_BENEFITS, this::switchBenefits);
    }

    /** Gives the member a benefit in a state, e.g. ("AD_FREE", "IN_USE"). */
    public void setBenefit(String code, String status) {
        mBenefits.put(code, status);
    }

    private void switchBenefits(ApiServer.Exchange exchange) throws IOException {
        List<Map<String, Object>> objects = new ArrayList<>();
        synchronized (mBenefits) {
            for (Map.Entry<String, String> benefit : mBenefits.entrySet()) {
                Map<String, Object> item = new LinkedHashMap<>();
                item.put("benefit_code", benefit.getKey());
                item.put("status", benefit.getValue());
                objects.add(item);
            }
        }
        exchange.sendJson(200, Collections.singletonMap("objects", objects));
    }
}
