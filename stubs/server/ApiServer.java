/*
 * Stand-in for the app's backend (not available here): one small HTTP server on the JDK's
 * com.sun.net.httpserver, bound to 127.0.0.1 on a free port, keeping real state in ServerState
 * and answering in the shapes the app's callers parse (snake_case JSON; errors carry both "msg"
 * and "message"; 401 means "log in again"). Each area of the app registers its endpoints in its
 * own handler class (HttpAreaHandler for the HTTP layer); later areas add theirs in start().
 */
package server;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;

public final class ApiServer {

    static final Gson GSON = new GsonBuilder()
            .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
            .create();

    private final HttpServer mServer;
    private final ServerState mState = new ServerState();
    private final AdvertHandler mAdvert = new AdvertHandler(this);
    private final WebHandler mWeb = new WebHandler(this);
    private final GoodsHandler mGoods = new GoodsHandler();

    private ApiServer(HttpServer server) {
        mServer = server;
    }

    /** Starts on 127.0.0.1 and a free port. */
    public static ApiServer start() throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        ApiServer server = new ApiServer(http);
        http.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "api-server");
            t.setDaemon(true);
            return t;
        }));
        // every answer passes through here: request log, CSRF cookie, unknown paths -> 404
        http.createContext("/", exchange -> server.dispatch(exchange));
        new HttpAreaHandler(server.mState).register(server);
        server.mAdvert.register();
        server.mAccounts = new AccountHandler(server.mState);
        server.mAccounts.register(server);
        server.mTools = new ToolsHandler();
        server.mTools.register(server);
        new AbTestHandler(server.mState).register(server);
        server.mGoods.register(server);
        server.mObjects = new ObjectStoreHandler(server);
        server.mObjects.register(server);
        server.mWeb.register();
        server.mNetworkExperience.register(server);
        server.mPageTools.register();
        server.mPayments.register(server);
        http.start();
        return server;
    }

    public void stop() {
        mServer.stop(0);
    }

    public int getPort() {
        return mServer.getAddress().getPort();
    }

    /** e.g. http://127.0.0.1:40123/ */
    public String getBaseUrl() {
        return "http://127.0.0.1:" + getPort() + "/";
    }

    public ServerState getState() {
        return mState;
    }

    public AdvertHandler getAdvert() {
        return mAdvert;
    }

    /** The web container's endpoints' state (external-link white list, tracked links). */
    public WebHandler getWeb() {
        return mWeb;
    }

    /** The goods page's endpoints' state (membership benefits). */
    public GoodsHandler getGoods() {
        return mGoods;
    }

    private AccountHandler mAccounts;

    private ObjectStoreHandler mObjects;

    /** The object store the uploads go to (media tokens, stored objects). */
    public ObjectStoreHandler getObjects() {
        return mObjects;
    }

    private ToolsHandler mTools;

    private final NetworkExperienceHandler mNetworkExperience = new NetworkExperienceHandler();

    /** The network-experience service's state (published config, ingested events). */
    public NetworkExperienceHandler getNetworkExperience() {
        return mNetworkExperience;
    }

    private final PageToolsHandler mPageTools = new PageToolsHandler(this);

    /** The page tools' files, uploads and evaluations. */
    public PageToolsHandler getPageTools() {
        return mPageTools;
    }

    private final PaymentHandler mPayments = new PaymentHandler();

    /** The payment endpoints' state (orders). */
    public PaymentHandler getPayments() {
        return mPayments;
    }

    /** The tools' endpoints' state (log-upload options, Kibbeat logs, hot patches). */
    public ToolsHandler getTools() {
        return mTools;
    }

    /** The account endpoints' state (users' passwords, SMS codes, sign-ins). */
    public AccountHandler getAccounts() {
        return mAccounts;
    }

    // ---------------------------------------------------------------- routing

    public interface Route {
        void handle(Exchange exchange) throws IOException;
    }

    private final Map<String, Route> mRoutes = Collections.synchronizedMap(new LinkedHashMap<>());

    /** Adds an endpoint: method and exact path, e.g. ("GET", "/user/me"). */
    public void route(String method, String path, Route route) {
        mRoutes.put(method + " " + path, route);
    }

    /** Adds an endpoint for every path under a prefix, e.g. ("PUT", "/goods-oss/"). */
    public void routePrefix(String method, String prefix, Route route) {
        mRoutes.put(method + " " + prefix + "*", route);
    }

    private Route find(String method, String path) {
        Route route = mRoutes.get(method + " " + path);
        synchronized (mRoutes) {
            for (Map.Entry<String, Route> entry : mRoutes.entrySet()) {
                String key = entry.getKey();
                if (route == null && key.endsWith("*")
                        && (method + " " + path).startsWith(key.substring(0, key.length() - 1))) {
                    route = entry.getValue();
                }
            }
        }
        return route;
    }

    private void dispatch(HttpExchange http) throws IOException {
        Exchange exchange = new Exchange(http, mState);
        try {
            mState.recordRequest(exchange.recorded());
            Route route = find(http.getRequestMethod(), http.getRequestURI().getPath());
            if (route == null) {
                exchange.sendError(404, "Not found: " + http.getRequestURI().getPath());
                return;
            }
            // Django REST-style CSRF: unsafe methods of a signed-in session need the X-CSRFToken header
            // equal to the cookie; anonymous requests (sign-in itself) carry no session to protect
            if (!"GET".equals(http.getRequestMethod()) && exchange.cookie(ServerState.SESSION_COOKIE) != null
                    && !exchange.csrfValid()) {
                exchange.sendError(403, "CSRF token missing or incorrect");
                return;
            }
            route.handle(exchange);
        } catch (RuntimeException e) {
            exchange.sendError(500, String.valueOf(e));
        } finally {
            http.close();
        }
    }

    // ---------------------------------------------------------------- one request

    public static final class Exchange {
        private final HttpExchange mHttp;
        private final ServerState mState;
        private final Map<String, String> mCookies;
        private byte[] mBody;

        Exchange(HttpExchange http, ServerState state) {
            mHttp = http;
            mState = state;
            mCookies = parseCookies(http.getRequestHeaders().get("Cookie"));
        }

        public String header(String name) {
            return mHttp.getRequestHeaders().getFirst(name);
        }

        public String cookie(String name) {
            return mCookies.get(name);
        }

        public String query(String name) {
            String raw = mHttp.getRequestURI().getRawQuery();
            if (raw == null) {
                return null;
            }
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                String key = eq < 0 ? pair : pair.substring(0, eq);
                if (key.equals(name)) {
                    return eq < 0 ? "" : java.net.URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
                }
            }
            return null;
        }

        public String rawQuery() {
            return mHttp.getRequestURI().getRawQuery();
        }

        public void sendBytes(int code, String contentType, byte[] bytes) throws IOException {
            send(code, contentType, bytes);
        }

        public com.sun.net.httpserver.Headers headers() {
            return mHttp.getRequestHeaders();
        }

        public String path() {
            return mHttp.getRequestURI().getPath();
        }

        public String method() {
            return mHttp.getRequestMethod();
        }

        public void addHeader(String name, String value) {
            mHttp.getResponseHeaders().add(name, value);
        }

        HttpExchange http() {
            return mHttp;
        }

        public String body() throws IOException {
            return new String(bodyBytes(), StandardCharsets.UTF_8);
        }

        /** The request as the client sent it (headers such as Content-Encoding are not undone). */
        public byte[] bodyBytes() throws IOException {
            if (mBody == null) {
                try (InputStream in = mHttp.getRequestBody()) {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    in.transferTo(out);
                    mBody = out.toByteArray();
                }
            }
            return mBody;
        }

        /** True when the session cookie names a session replaced by a newer login (427). */
        public boolean sessionReplaced() {
            return mState.isReplaced(cookie(ServerState.SESSION_COOKIE));
        }

        /** The signed-in user's id, or null without a valid session cookie. */
        public String userId() {
            return mState.userIdForSession(cookie(ServerState.SESSION_COOKIE));
        }

        public void setCookie(String name, String value, int maxAgeSeconds) {
            mHttp.getResponseHeaders().add("Set-Cookie",
                    name + "=" + value + "; Path=/; Max-Age=" + maxAgeSeconds);
        }

        /** An answer without a body. */
        public void sendEmpty(int code) throws IOException {
            send(code, "application/json; charset=utf-8", new byte[0]);
        }

        public void sendJson(int code, Object body) throws IOException {
            send(code, "application/json; charset=utf-8", GSON.toJson(body).getBytes(StandardCharsets.UTF_8));
        }

        /** Error body read by both parsers: HttpErrorV3 ("msg") and ErrorBody ("message"). */
        public void sendError(int code, String message) throws IOException {
            Map<String, Object> body = new LinkedHashMap<>();
            body.put("msg", message);
            body.put("message", message);
            sendJson(code, body);
        }

        /** A 302 to location. */
        public void sendRedirect(String location) throws IOException {
            mHttp.getResponseHeaders().set("Location", location);
            sendEmpty(302);
        }

        /** Server-sent events: one "data:" line per item, the connection closes after the last. */
        public void sendEvents(List<String> data) throws IOException {
            prepare();
            mHttp.getResponseHeaders().set("Content-Type", "text/event-stream");
            mHttp.sendResponseHeaders(200, 0);
            try (OutputStream out = mHttp.getResponseBody()) {
                for (String item : data) {
                    out.write(("data: " + item + "\n\n").getBytes(StandardCharsets.UTF_8));
                    out.flush();
                }
            }
        }

        void send(int code, String contentType, byte[] bytes) throws IOException {
            prepare();
            mHttp.getResponseHeaders().set("Content-Type", contentType);
            mHttp.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
            if (bytes.length > 0) {
                try (OutputStream out = mHttp.getResponseBody()) {
                    out.write(bytes);
                }
            }
        }

        /** Hands out a CSRF cookie to a client that has none, as Django does. */
        private void prepare() {
            if (cookie(ServerState.CSRF_COOKIE) == null) {
                setCookie(ServerState.CSRF_COOKIE, UUID.randomUUID().toString().replace("-", ""), 365 * 24 * 3600);
            }
        }

        boolean csrfValid() {
            String token = cookie(ServerState.CSRF_COOKIE);
            return token != null && token.equals(header("X-CSRFToken"));
        }

        ServerState.RecordedRequest recorded() {
            return new ServerState.RecordedRequest(mHttp.getRequestMethod(),
                    mHttp.getRequestURI().getPath(), header("User-Agent"), header("X-API-VERSION"),
                    header("X-CSRFToken"), header("Referer"), new LinkedHashMap<>(mCookies));
        }

        private static Map<String, String> parseCookies(List<String> headers) {
            Map<String, String> cookies = new LinkedHashMap<>();
            if (headers == null) {
                return cookies;
            }
            for (String header : headers) {
                for (String part : header.split(";")) {
                    int eq = part.indexOf('=');
                    if (eq > 0) {
                        cookies.put(part.substring(0, eq).trim(), part.substring(eq + 1).trim());
                    }
                }
            }
            return cookies;
        }
    }
}
