/*
 * Part of the backend stand-in (see ApiServer): the A/B experiments (AbTestClient). Each
 * experiment has the group set in ServerState; an experiment without one answers {"group": null}.
 */
package server;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

final class AbTestHandler {

    static final String PATH_PLAN = "/api/v3/abtest";

    private final ServerState mState;

    AbTestHandler(ServerState state) {
        mState = state;
    }

    void register(ApiServer server) {
        server.route("GET", PATH_PLAN, this::plan);
    }

    /** ?experiment=id -> {"experiment": id, "group": ...}. */
    private void plan(ApiServer.Exchange exchange) throws IOException {
        String experiment = exchange.query("experiment");
        if (experiment == null || experiment.isEmpty()) {
            exchange.sendError(400, "experiment is required");
            return;
        }
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("experiment", experiment);
        body.put("group", mState.getAbGroup(experiment));
        exchange.sendJson(200, body);
    }
}
