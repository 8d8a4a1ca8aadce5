/*
 * Part of the backend stand-in (see ApiServer): the endpoints of the HTTP layer and start-up:
 * the current user's detail (asked for by the splash auth step; 401 without a session, 427 for a
 * session replaced by a newer login), the
 * page log POST (LogListener), and an event stream ending in [DONE] (the SSE helpers).
 */
package server;

import com.google.gson.JsonParser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class HttpAreaHandler {

    static final String PATH_CURRENT_USER = "/api/v3/users/me";
    static final String PATH_PAGE_LOG = "/api/v3/page-logs";
    static final String PATH_EVENTS = "/api/v3/events/stream";

    private final ServerState mState;

    HttpAreaHandler(ServerState state) {
        mState = state;
    }

    void register(ApiServer server) {
        server.route("GET", PATH_CURRENT_USER, this::currentUser);
        server.route("POST", PATH_PAGE_LOG, this::pageLog);
        server.route("GET", PATH_EVENTS, this::events);
    }

    /** UserDetail: {id, nickname, avatar_url, is_deactivating, socials:[{provider_name}]}. */
    private void currentUser(ApiServer.Exchange exchange) throws IOException {
        if (exchange.sessionReplaced()) {
            exchange.sendError(427, "Signed in on another device.");
            return;
        }
        ServerState.User user = mState.getUser(exchange.userId());
        if (user == null) {
            exchange.sendError(401, "Authentication credentials were not provided.");
            return;
        }
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("id", user.id);
        body.put("nickname", user.nickname);
        body.put("avatar_url", user.avatarUrl);
        body.put("is_deactivating", user.isDeactivating);
        List<Map<String, Object>> socials = new ArrayList<>();
        if (user.mobile != null) {
            socials.add(Collections.singletonMap("provider_name", "phone"));
        }
        body.put("socials", socials);
        exchange.sendJson(200, body);
    }

    /** Stores the page's JSON as it came; answers {}. */
    private void pageLog(ApiServer.Exchange exchange) throws IOException {
        String body = exchange.body();
        try {
            JsonParser.parseString(body);
        } catch (RuntimeException e) {
            exchange.sendError(400, "Body is not JSON");
            return;
        }
        mState.addPageLog(body);
        exchange.sendJson(200, Collections.emptyMap());
    }

    /** ?count=n events {"index":i,"text":"..."} and then [DONE]. */
    private void events(ApiServer.Exchange exchange) throws IOException {
        String countParam = exchange.query("count");
        int count = countParam == null ? 3 : Integer.parseInt(countParam);
        List<String> data = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            Map<String, Object> event = new LinkedHashMap<>();
            event.put("index", i);
            event.put("text", "event " + i);
            data.add(ApiServer.GSON.toJson(event));
        }
        data.add("[DONE]");
        exchange.sendEvents(data);
    }
}
