package server;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the account server (the app's "bayuser" API on the V3 host), for the local
 * stand-in server: users keyed by phone and by account name, the SMS codes it issues and checks,
 * SMS tokens, third-party sign-ins and their bind tokens, and session cookies. Failures are
 * answered with the HTTP status the app reacts to and a body {"message": ...}.
 */
public class AccountHandler implements HttpHandler {

    /** The path prefix this handler serves. */
    public static final String CONTEXT = "/bayuser/";

    static final String SESSION_COOKIE = "auth_token";
    private static final long SMS_INTERVAL_MS = 60_000L;
    private static final long SMS_CODE_TTL_MS = 10 * 60_000L;

    /** A user of the stand-in; tests shape it through the setters. */
    public static final class User {
        final String id;
        String username;
        String password;
        String phone;
        String nickname;
        String avatarUrl;
        String twoFactorCode;
        boolean deactivating;
        /** 0, or 410 (removed) / 451 (blocked): every login of the user is answered with it. */
        int closedStatus;
        int checkinDays;
        final String dateJoined;
        final Set<String> socials = new LinkedHashSet<>();

        User(String id) {
            this.id = id;
            this.dateJoined = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
        }

        public String getId() {
            return id;
        }

        public User twoFactor(String code) {
            this.twoFactorCode = code;
            return this;
        }

        public User deactivating() {
            this.deactivating = true;
            return this;
        }

        public User closed(int status) {
            this.closedStatus = status;
            return this;
        }

        public User checkinDays(int days) {
            this.checkinDays = days;
            return this;
        }
    }

    private static final class SmsCode {
        final String code;
        final long issuedAt;

        SmsCode(String code, long issuedAt) {
            this.code = code;
            this.issuedAt = issuedAt;
        }
    }

    private final Map<String, User> users = new HashMap<>();
    private final Map<String, SmsCode> smsCodes = new HashMap<>();
    private final Map<String, String> smsTokens = new HashMap<>();
    private final Map<String, String> sessions = new HashMap<>();
    /** "app_name:openid" of a third-party sign-in → user id. */
    private final Map<String, String> socialBindings = new HashMap<>();
    /** bind token → "app_name:openid" of a sign-in no user is bound to yet. */
    private final Map<String, String> bindTokens = new HashMap<>();
    private final SecureRandom random = new SecureRandom();
    private int nextUserId = 1000;

    // ---- state seen and set by the start command and tests ----

    /** Adds a user who logs in with the account name (or phone) and password. */
    public synchronized User addUser(String username, String password, String phone) {
        User user = newUser();
        user.username = username;
        user.password = password;
        user.phone = phone;
        user.nickname = username;
        if (phone != null) {
            user.socials.add("phone");
        }
        return user;
    }

    /** The last code sent to the phone (what the user reads off the SMS), or null. */
    public synchronized String lastSmsCode(String phone) {
        SmsCode code = smsCodes.get(phone);
        return code == null ? null : code.code;
    }

    public synchronized User findByPhone(String phone) {
        for (User user : users.values()) {
            if (phone != null && phone.equals(user.phone)) {
                return user;
            }
        }
        return null;
    }

    // ---- HTTP ----

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try {
            String method = exchange.getRequestMethod();
            String path = exchange.getRequestURI().getPath().substring(CONTEXT.length());
            JsonObject body = readBody(exchange);
            Reply reply;
            synchronized (this) {
                reply = route(exchange, method, path, body);
            }
            send(exchange, reply);
        } finally {
            exchange.close();
        }
    }

    private static final Pattern USER_BY_ID = Pattern.compile("v3/users/([^/]+)");
    private static final Pattern CHECKIN_DAYS = Pattern.compile("v3/users/([^/]+)/checkin-days");

    private Reply route(HttpExchange exchange, String method, String path, JsonObject body) {
        User me = currentUser(cookieValue(exchange.getRequestHeaders().getFirst("Cookie"), SESSION_COOKIE));
        Matcher m;
        switch (method + " " + path) {
            case "GET v3/user/me":
                return me == null ? error(401, "请先登录") : Reply.ok(detailOf(me));
            case "POST v3/sms/code":
            case "POST v3/sms/verify-code":
                return sendCode(str(body, "mobile"));
            case "POST v3/sms/token":
                return smsToken(str(body, "mobile"), str(body, "code"));
            case "POST v3/login/mobile":
                return loginByMobile(exchange, me, str(body, "mobile"), str(body, "code"));
            case "POST v3/login/password":
                return loginByPassword(exchange, str(body, "username"), str(body, "password"), str(body, "code"));
            case "GET v3/login/mfa":
                return multiFactor(query(exchange, "username"));
            case "PUT v3/user/me/phone":
                return rebindPhone(me, str(body, "mobile"), str(body, "sms_token"));
            case "POST v3/user/me/phone":
                return bindPhoneByCode(me, str(body, "code"));
            case "GET v3/one-click/gray-scale": {
                JsonObject scale = new JsonObject();
                scale.addProperty("mob_enabled", false);
                return Reply.ok(scale);
            }
            case "POST v3/login/one-click":
                // This server issues no carrier tokens, so none verifies.
                return error(400, "一键登录校验失败");
            case "POST v3/social/login":
                return socialLogin(exchange, str(body, "app_name"), str(body, "token"));
            case "POST v3/social/register":
                return socialRegister(exchange, str(body, "app_name"), str(body, "bind_token"));
            case "POST v3/social/bind":
                return socialBind(str(body, "app_name"), str(body, "bind_token"), body == null ? null : body.get("cookies"));
            case "POST v3/logout":
                sessions.remove(cookieValue(exchange.getRequestHeaders().getFirst("Cookie"), SESSION_COOKIE));
                return Reply.ok(new JsonObject());
            default:
                break;
        }
        if ("GET".equals(method) && (m = CHECKIN_DAYS.matcher(path)).matches()) {
            User user = users.get(m.group(1));
            if (user == null) {
                return error(404, "用户不存在");
            }
            JsonObject days = new JsonObject();
            days.addProperty("checkin_days_num", user.checkinDays);
            return Reply.ok(days);
        }
        if ("GET".equals(method) && (m = USER_BY_ID.matcher(path)).matches()) {
            User user = users.get(m.group(1));
            return user == null ? error(404, "用户不存在") : Reply.ok(detailOf(user));
        }
        return error(404, "not found");
    }

    private Reply sendCode(String phone) {
        if (!isPhone(phone)) {
            return error(400, "请输入正确的手机号");
        }
        long now = System.currentTimeMillis();
        SmsCode last = smsCodes.get(phone);
        if (last != null && now - last.issuedAt < SMS_INTERVAL_MS) {
            return error(429, "验证码发送太频繁，请稍后再试");
        }
        smsCodes.put(phone, new SmsCode(String.format(Locale.US, "%06d", random.nextInt(1_000_000)), now));
        return Reply.ok(new JsonObject());
    }

    /** Checks the code sent to the phone and uses it up. */
    private boolean takeCode(String phone, String code) {
        SmsCode sent = smsCodes.get(phone);
        if (sent == null || code == null || !sent.code.equals(code)
                || System.currentTimeMillis() - sent.issuedAt > SMS_CODE_TTL_MS) {
            return false;
        }
        smsCodes.put(phone, new SmsCode("", sent.issuedAt));
        return true;
    }

    private Reply smsToken(String phone, String code) {
        if (!takeCode(phone, code)) {
            return error(400, "验证码错误");
        }
        String token = UUID.randomUUID().toString();
        smsTokens.put(token, phone);
        JsonObject reply = new JsonObject();
        reply.addProperty("token", token);
        return Reply.ok(reply);
    }

    /** Logs in by phone and code, creating the user of a new phone; with a session, binds the phone. */
    private Reply loginByMobile(HttpExchange exchange, User me, String phone, String code) {
        if (!isPhone(phone) || !takeCode(phone, code)) {
            return error(400, "验证码错误");
        }
        User owner = findByPhone(phone);
        if (me != null) {
            if (owner != null && owner != me) {
                return conflict(owner);
            }
            me.phone = phone;
            me.socials.add("phone");
            return Reply.ok(userOf(me));
        }
        if (owner == null) {
            owner = newUser();
            owner.phone = phone;
            owner.nickname = "用户" + phone.substring(7);
            owner.socials.add("phone");
        }
        if (owner.closedStatus != 0) {
            return closed(owner);
        }
        return startSession(exchange, owner);
    }

    private Reply loginByPassword(HttpExchange exchange, String account, String password, String code) {
        User user = null;
        for (User u : users.values()) {
            if (account != null && (account.equals(u.username) || account.equals(u.phone))) {
                user = u;
            }
        }
        if (user == null || user.password == null) {
            return error(400, "账号不存在");
        }
        if (!user.password.equals(password)) {
            return error(444, "密码错误");
        }
        if (user.twoFactorCode != null && !user.twoFactorCode.equals(code)) {
            return error(403, "两步验证码错误");
        }
        if (user.closedStatus != 0) {
            return closed(user);
        }
        return startSession(exchange, user);
    }

    private Reply multiFactor(String account) {
        boolean required = false;
        for (User u : users.values()) {
            if (account != null && (account.equals(u.username) || account.equals(u.phone))) {
                required = u.twoFactorCode != null;
            }
        }
        JsonObject reply = new JsonObject();
        reply.addProperty("require_2fa", required);
        return Reply.ok(reply);
    }

    /** Moves the phone of the SMS token from its deactivating owner to the current user. */
    private Reply rebindPhone(User me, String phone, String smsToken) {
        if (me == null) {
            return error(401, "请先登录");
        }
        if (smsToken == null || phone == null || !phone.equals(smsTokens.remove(smsToken))) {
            return error(403, "验证已过期，请重新获取验证码");
        }
        User owner = findByPhone(phone);
        if (owner != null && owner != me) {
            if (!owner.deactivating) {
                return conflict(owner);
            }
            owner.phone = null;
            owner.socials.remove("phone");
        }
        me.phone = phone;
        me.socials.add("phone");
        return Reply.ok(new JsonObject());
    }

    private Reply bindPhoneByCode(User me, String code) {
        if (me == null) {
            return error(401, "请先登录");
        }
        for (Map.Entry<String, SmsCode> entry : smsCodes.entrySet()) {
            if (code != null && code.equals(entry.getValue().code)) {
                String phone = entry.getKey();
                User owner = findByPhone(phone);
                if (owner != null && owner != me) {
                    return conflict(owner);
                }
                takeCode(phone, code);
                me.phone = phone;
                me.socials.add("phone");
                return Reply.ok(new JsonObject());
            }
        }
        return error(400, "验证码错误");
    }

    /** The token is the third-party SDK's sign-in code, standing for one account of that app. */
    private Reply socialLogin(HttpExchange exchange, String appName, String token) {
        if (appName == null || token == null) {
            return error(400, "登录信息不完整");
        }
        String identity = appName + ":" + token;
        User user = users.get(socialBindings.get(identity));
        if (user != null) {
            if (user.closedStatus != 0) {
                return closed(user);
            }
            startSession(exchange, user);
            return Reply.noContent();
        }
        String bindToken = UUID.randomUUID().toString();
        bindTokens.put(bindToken, identity);
        JsonObject reply = new JsonObject();
        reply.addProperty("token", bindToken);
        return Reply.ok(reply);
    }

    private Reply socialRegister(HttpExchange exchange, String appName, String bindToken) {
        String identity = bindTokens.get(bindToken);
        if (identity == null || !identity.startsWith(appName + ":")) {
            return error(403, "授权已过期，请重新登录");
        }
        bindTokens.remove(bindToken);
        User user = newUser();
        user.nickname = appName + "用户";
        user.socials.add(appName);
        socialBindings.put(identity, user.id);
        startSession(exchange, user);
        return Reply.ok(new JsonObject());
    }

    private Reply socialBind(String appName, String bindToken, JsonElement cookies) {
        String identity = bindTokens.get(bindToken);
        if (identity == null || !identity.startsWith(appName + ":")) {
            return error(403, "授权已过期，请重新登录");
        }
        User user = null;
        if (cookies != null && cookies.isJsonArray()) {
            for (JsonElement cookie : cookies.getAsJsonArray()) {
                JsonObject c = cookie.getAsJsonObject();
                if (SESSION_COOKIE.equals(str(c, "name"))) {
                    user = currentUser(str(c, "value"));
                }
            }
        }
        if (user == null) {
            return error(401, "请先登录");
        }
        if (user.socials.contains(appName)) {
            return error(409, "该账号已绑定其他" + appName + "账号");
        }
        bindTokens.remove(bindToken);
        user.socials.add(appName);
        socialBindings.put(identity, user.id);
        return Reply.ok(new JsonObject());
    }

    // ---- helpers ----

    private User newUser() {
        User user = new User(String.valueOf(nextUserId++));
        users.put(user.id, user);
        return user;
    }

    private User currentUser(String sessionToken) {
        String userId = sessionToken == null ? null : sessions.get(sessionToken);
        return userId == null ? null : users.get(userId);
    }

    private Reply startSession(HttpExchange exchange, User user) {
        String token = UUID.randomUUID().toString();
        sessions.put(token, user.id);
        exchange.getResponseHeaders().add("Set-Cookie", SESSION_COOKIE + "=" + token + "; Path=/");
        return Reply.ok(userOf(user));
    }

    private static JsonObject userOf(User user) {
        JsonObject json = new JsonObject();
        json.addProperty("id", user.id);
        json.addProperty("username", user.username);
        json.addProperty("nickname", user.nickname);
        json.addProperty("avatar_url", user.avatarUrl);
        json.addProperty("date_joined", user.dateJoined);
        return json;
    }

    private static JsonObject detailOf(User user) {
        JsonObject json = userOf(user);
        JsonArray socials = new JsonArray();
        for (String provider : user.socials) {
            JsonObject social = new JsonObject();
            social.addProperty("provider_name", provider);
            socials.add(social);
        }
        json.add("socials", socials);
        json.addProperty("is_deactivating", user.deactivating);
        return json;
    }

    private static Reply conflict(User owner) {
        Reply reply = error(409, "该手机号已绑定其他账号");
        reply.body.addProperty("user_id", owner.id);
        return reply;
    }

    private static Reply closed(User user) {
        return error(user.closedStatus, user.closedStatus == 451 ? "账号已被封禁" : "账号已注销");
    }

    private static Reply error(int status, String message) {
        JsonObject body = new JsonObject();
        body.addProperty("message", message);
        return new Reply(status, body);
    }

    private static boolean isPhone(String phone) {
        return phone != null && phone.matches("1\\d{10}");
    }

    private static String str(JsonObject body, String key) {
        if (body == null || !body.has(key) || body.get(key).isJsonNull()) {
            return null;
        }
        return body.get(key).getAsString();
    }

    static String cookieValue(String header, String name) {
        if (header == null) {
            return null;
        }
        for (String part : header.split(";")) {
            String[] pair = part.trim().split("=", 2);
            if (pair.length == 2 && pair[0].equals(name)) {
                return pair[1];
            }
        }
        return null;
    }

    private static String query(HttpExchange exchange, String key) {
        String query = exchange.getRequestURI().getRawQuery();
        if (query == null) {
            return null;
        }
        for (String part : query.split("&")) {
            String[] pair = part.split("=", 2);
            if (pair.length == 2 && pair[0].equals(key)) {
                return java.net.URLDecoder.decode(pair[1], StandardCharsets.UTF_8);
            }
        }
        return null;
    }

    private static JsonObject readBody(HttpExchange exchange) throws IOException {
        try (InputStream in = exchange.getRequestBody()) {
            String text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            if (text.isEmpty()) {
                return null;
            }
            JsonElement json = JsonParser.parseString(text);
            return json.isJsonObject() ? json.getAsJsonObject() : null;
        }
    }

    private static void send(HttpExchange exchange, Reply reply) throws IOException {
        if (reply.status == 204) {
            exchange.sendResponseHeaders(204, -1);
            return;
        }
        byte[] bytes = new Gson().toJson(reply.body).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(reply.status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static final class Reply {
        final int status;
        final JsonObject body;

        Reply(int status, JsonObject body) {
            this.status = status;
            this.body = body;
        }

        static Reply ok(JsonObject body) {
            return new Reply(200, body);
        }

        static Reply noContent() {
            return new Reply(204, null);
        }
    }
}
