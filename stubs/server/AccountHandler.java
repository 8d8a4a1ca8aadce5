/*
 * Part of the backend stand-in (see ApiServer): the account endpoints. Users are found by phone
 * and by account name; the server issues the SMS codes and checks them (tests read the code the
 * "SMS" carried with lastSmsCode), trades a right code for an SMS token, keeps third-party
 * sign-ins and their bind tokens, and opens sessions through ServerState. Failures answer with the
 * status the login screens react to: 400 bad input or wrong code, 401 no session, 403 wrong 2FA
 * code or expired token, 409 the phone or sign-in belongs to another account (with its user_id),
 * 410 removed account, 429 codes asked for too often, 444 wrong password, 451 blocked account.
 */
package server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps its own per-user data in maps keyed by the ServerState user id, next to the users
 * ServerState holds. Each phone has at most one outstanding SMS code, and SMS tokens and bind
 * tokens are single-use keys into those maps.
 */
public final class AccountHandler {

    /**
     * Measured from when the last code was issued, even if that code was already used, because
     * takeCode keeps issuedAt.
     */
    private static final long SMS_INTERVAL_MS = 60_000L;
    /**
     * A code is accepted up to exactly 600,000 ms after it was issued; any later use fails in
     * takeCode.
     */
    private static final long SMS_CODE_TTL_MS = 10 * 60_000L;
    /**
     * Cookie max age in seconds: 30 × 24 × 3600 = 2,592,000, which is 30 days.
     */
    private static final int SESSION_MAX_AGE = 30 * 24 * 3600;

    /** What the account endpoints know of a user besides ServerState.User. */
    public static final class Account {
        /**
         * Null for users created by SMS or third-party login, so findByAccount can reach them only
         * through their phone, and password login answers 400.
         */
        String username;
        String password;
        /**
         * Null means no second factor; when set, password login must send the same value as
         * "code".
         */
        String twoFactorCode;
        /** 0, or 410 (removed) / 451 (blocked): every login of the user is answered with it. */
        int closedStatus;
        /**
         * Reported by the checkin-days endpoint; it stays 0 unless a test sets it.
         */
        int checkinDays;
        /**
         * Stamped when this Account is first created by account(), not when ServerState created
         * the user. The format uses the JVM default time zone.
         */
        final String dateJoined = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
        /**
         * App names of bound third-party sign-ins, at most one per app because socialBind refuses
         * a second. Insertion order is the order detailOf lists them.
         */
        final Set<String> socials = new LinkedHashSet<>();

        /**
         * These setters return this, so a test can chain them onto the result of addUser.
         */
        public Account twoFactor(String code) {
            twoFactorCode = code;
            return this;
        }

        public Account closed(int status) {
            closedStatus = status;
            return this;
        }

        public Account checkinDays(int days) {
            checkinDays = days;
            return this;
        }
    }

    /**
     * issuedAt is in epoch milliseconds. After use, code becomes "".
     */
    private static final class SmsCode {
        final String code;
        final long issuedAt;

        SmsCode(String code, long issuedAt) {
            this.code = code;
            this.issuedAt = issuedAt;
        }
    }

    private final ServerState mState;
    /**
     * Filled lazily by account(), so an entry can exist for any user that was ever looked up.
     */
    private final Map<String, Account> mAccounts = new ConcurrentHashMap<>();
    /**
     * Keyed by phone. A new code replaces the old one, which then stops working.
     */
    private final Map<String, SmsCode> mSmsCodes = new ConcurrentHashMap<>();
    /** SMS token -> the phone it proves. */
    private final Map<String, String> mSmsTokens = new ConcurrentHashMap<>();
    /** "app_name:token" of a third-party sign-in -> user id. */
    private final Map<String, String> mSocialBindings = new ConcurrentHashMap<>();
    /** bind token -> "app_name:token" of a sign-in no user is bound to yet. */
    private final Map<String, String> mBindTokens = new ConcurrentHashMap<>();
    /**
     * Draws the six-digit SMS codes.
     */
    private final SecureRandom mRandom = new SecureRandom();

    AccountHandler(ServerState state) {
        mState = state;
    }

    void register(ApiServer server) {
        // the current user as the account screens read it: HttpAreaHandler's answer plus the
        // account name, the join date and the third-party sign-ins
        server.route("GET", HttpAreaHandler.PATH_CURRENT_USER, this::currentUser);
        server.route("GET", "/bayuser/v3/user", this::userById);
        server.route("GET", "/bayuser/v3/user/checkin-days", this::checkinDays);
        server.route("POST", "/bayuser/v3/sms/code", this::sendCode);
        // verify-code also maps to sendCode, so it issues a new code under the same 60 s limit
        // rather than checking one.
        server.route("POST", "/bayuser/v3/sms/verify-code", this::sendCode);
        server.route("POST", "/bayuser/v3/sms/token", this::smsToken);
        server.route("POST", "/bayuser/v3/login/mobile", this::loginByMobile);
        server.route("POST", "/bayuser/v3/login/password", this::loginByPassword);
        server.route("GET", "/bayuser/v3/login/mfa", this::multiFactor);
        // PUT moves a phone using an SMS token, while POST binds using only a code; the two
        // handlers check different things.
        server.route("PUT", "/bayuser/v3/user/me/phone", this::rebindPhone);
        server.route("POST", "/bayuser/v3/user/me/phone", this::bindPhoneByCode);
        server.route("GET", "/bayuser/v3/one-click/gray-scale", this::grayScale);
        server.route("POST", "/bayuser/v3/login/one-click", this::oneClick);
        server.route("POST", "/bayuser/v3/social/login", this::socialLogin);
        server.route("POST", "/bayuser/v3/social/register", this::socialRegister);
        server.route("POST", "/bayuser/v3/social/bind", this::socialBind);
        server.route("POST", "/bayuser/v3/logout", this::logout);
    }

    // ---------------------------------------------------------------- state for tests and start

    /** Adds a user who logs in by phone and SMS code, or by account name (or phone) and password. */
    public Account addUser(String mobile, String username, String password) {
        // ServerState creates the user; account() then creates the Account entry, which fixes
        // dateJoined at this moment.
        ServerState.User user = mState.addUser(mobile, username);
        Account account = account(user.id);
        account.username = username;
        account.password = password;
        return account;
    }

    /** The last code sent to the phone (what the SMS said), or null. */
    public String lastSmsCode(String mobile) {
        // Gives "" rather than null once the code has been used by takeCode.
        SmsCode code = mSmsCodes.get(mobile);
        return code == null ? null : code.code;
    }

    public ServerState.User findByPhone(String mobile) {
        return mobile == null ? null : mState.findUserByMobile(mobile);
    }

    // ---------------------------------------------------------------- endpoints

    private void currentUser(ApiServer.Exchange exchange) throws IOException {
        // A replaced session is answered with 427 before any user lookup.
        if (exchange.sessionReplaced()) {
            exchange.sendError(427, "Signed in on another device.");
            return;
        }
        ServerState.User user = mState.getUser(exchange.userId());
        if (user == null) {
            exchange.sendError(401, "Authentication credentials were not provided.");
            return;
        }
        exchange.sendJson(200, detailOf(user));
    }

    private void userById(ApiServer.Exchange exchange) throws IOException {
        // The user is chosen by the user_id query parameter, not by the session; an unknown id
        // answers 404.
        ServerState.User user = mState.getUser(exchange.query("user_id"));
        if (user == null) {
            exchange.sendError(404, "用户不存在");
            return;
        }
        exchange.sendJson(200, detailOf(user));
    }

    private void checkinDays(ApiServer.Exchange exchange) throws IOException {
        ServerState.User user = mState.getUser(exchange.query("user_id"));
        if (user == null) {
            exchange.sendError(404, "用户不存在");
            return;
        }
        exchange.sendJson(200, map("checkin_days_num", account(user.id).checkinDays));
    }

    private void sendCode(ApiServer.Exchange exchange) throws IOException {
        // A missing or non-object body gives a null JsonObject, so mobile is null and isPhone
        // answers 400.
        String mobile = str(json(exchange), "mobile");
        if (!isPhone(mobile)) {
            exchange.sendError(400, "请输入正确的手机号");
            return;
        }
        long now = System.currentTimeMillis();
        SmsCode last = mSmsCodes.get(mobile);
        // Example: a code issued at t = 0 blocks requests until t = 60,000 ms. A request at 59,999
        // gets 429, and one at 60,000 gets a new code.
        if (last != null && now - last.issuedAt < SMS_INTERVAL_MS) {
            exchange.sendError(429, "验证码发送太频繁，请稍后再试");
            return;
        }
        // nextInt gives 0..999,999, padded to six digits; for example, 4217 becomes "004217".
        mSmsCodes.put(mobile, new SmsCode(String.format(Locale.US, "%06d", mRandom.nextInt(1_000_000)), now));
        exchange.sendJson(200, new LinkedHashMap<>());
    }

    private void smsToken(ApiServer.Exchange exchange) throws IOException {
        JsonObject body = json(exchange);
        String mobile = str(body, "mobile");
        // takeCode uses the code up, so getting another token needs a new code.
        if (!takeCode(mobile, str(body, "code"))) {
            exchange.sendError(400, "验证码错误");
            return;
        }
        // The token maps to the phone it proves and is removed the first time rebindPhone reads
        // it.
        String token = UUID.randomUUID().toString();
        mSmsTokens.put(token, mobile);
        exchange.sendJson(200, map("token", token));
    }

    /** Logs in by phone and code, creating the user of a new phone; with a session, binds the phone. */
    private void loginByMobile(ApiServer.Exchange exchange) throws IOException {
        JsonObject body = json(exchange);
        String mobile = str(body, "mobile");
        // The code is used up here, before the conflict check, so an answer of 409 still costs the
        // code.
        if (!isPhone(mobile) || !takeCode(mobile, str(body, "code"))) {
            exchange.sendError(400, "验证码错误");
            return;
        }
        ServerState.User owner = findByPhone(mobile);
        ServerState.User me = mState.getUser(exchange.userId());
        // With a session, the phone is bound to the current user and no new session is opened; the
        // answer sets no cookie.
        if (me != null) {
            if (owner != null && owner != me) {
                conflict(exchange, owner);
                return;
            }
            me.mobile = mobile;
            exchange.sendJson(200, userOf(me));
            return;
        }
        if (owner == null) {
            // The nickname ends with the last four digits of the 11-digit phone: "13812345678"
            // gives "用户5678". No account name or password is set.
            owner = mState.addUser(mobile, "用户" + mobile.substring(7));
        }
        startSession(exchange, owner);
    }

    private void loginByPassword(ApiServer.Exchange exchange) throws IOException {
        JsonObject body = json(exchange);
        // An account name is matched first; otherwise the value is tried as a phone number.
        ServerState.User user = findByAccount(str(body, "username"));
        Account account = user == null ? null : account(user.id);
        // account() never returns null, so this branch is an unknown user or a user without a
        // password.
        if (account == null || account.password == null) {
            exchange.sendError(400, "账号不存在");
            return;
        }
        // The order of checks is fixed: a wrong password answers 444 before the second factor is
        // looked at.
        if (!account.password.equals(str(body, "password"))) {
            exchange.sendError(444, "密码错误");
            return;
        }
        // A missing "code" is null and never equals a set code, so the answer is 403.
        if (account.twoFactorCode != null && !account.twoFactorCode.equals(str(body, "code"))) {
            exchange.sendError(403, "两步验证码错误");
            return;
        }
        startSession(exchange, user);
    }

    private void multiFactor(ApiServer.Exchange exchange) throws IOException {
        ServerState.User user = findByAccount(exchange.query("username"));
        // account() creates an entry for a user seen here for the first time.
        boolean required = user != null && account(user.id).twoFactorCode != null;
        exchange.sendJson(200, map("require_2fa", required));
    }

    /** Moves the phone of the SMS token from its deactivating owner to the current user. */
    private void rebindPhone(ApiServer.Exchange exchange) throws IOException {
        ServerState.User me = mState.getUser(exchange.userId());
        if (me == null) {
            exchange.sendError(401, "请先登录");
            return;
        }
        JsonObject body = json(exchange);
        String mobile = str(body, "mobile");
        String token = str(body, "sms_token");
        // The token is removed even when the phone does not match, so after a 403 for a mismatched
        // phone that token is gone.
        if (mobile == null || token == null || !mobile.equals(mSmsTokens.remove(token))) {
            exchange.sendError(403, "验证已过期，请重新获取验证码");
            return;
        }
        ServerState.User owner = findByPhone(mobile);
        if (owner != null && owner != me) {
            // Only a deactivating owner gives up the phone (its mobile becomes null); any other
            // owner answers 409.
            if (!owner.isDeactivating) {
                conflict(exchange, owner);
                return;
            }
            owner.mobile = null;
        }
        me.mobile = mobile;
        exchange.sendJson(200, new LinkedHashMap<>());
    }

    private void bindPhoneByCode(ApiServer.Exchange exchange) throws IOException {
        ServerState.User me = mState.getUser(exchange.userId());
        if (me == null) {
            exchange.sendError(401, "请先登录");
            return;
        }
        String code = str(json(exchange), "code");
        // The code alone picks the phone: the first stored entry whose code equals it, in the
        // map's iteration order.
        for (Map.Entry<String, SmsCode> sent : mSmsCodes.entrySet()) {
            if (code != null && code.equals(sent.getValue().code)) {
                ServerState.User owner = findByPhone(sent.getKey());
                if (owner != null && owner != me) {
                    conflict(exchange, owner);
                    return;
                }
                // The code is used up only after the conflict check passes, so a 409 leaves it
                // usable. takeCode's result is not checked.
                takeCode(sent.getKey(), code);
                me.mobile = sent.getKey();
                exchange.sendJson(200, new LinkedHashMap<>());
                return;
            }
        }
        exchange.sendError(400, "验证码错误");
    }

    /** This server offers no carrier one-click login. */
    private void grayScale(ApiServer.Exchange exchange) throws IOException {
        exchange.sendJson(200, map("mob_enabled", false));
    }

    /** It issues no carrier tokens either, so none verifies. */
    private void oneClick(ApiServer.Exchange exchange) throws IOException {
        exchange.sendError(400, "一键登录校验失败");
    }

    /** The token is the third-party SDK's sign-in code; it stands for one account of that app. */
    private void socialLogin(ApiServer.Exchange exchange) throws IOException {
        JsonObject body = json(exchange);
        String appName = str(body, "app_name");
        String token = str(body, "token");
        if (appName == null || token == null) {
            exchange.sendError(400, "登录信息不完整");
            return;
        }
        // For example, app_name "x" with token "t1" gives the key "x:t1".
        String identity = appName + ":" + token;
        ServerState.User user = mState.getUser(mSocialBindings.get(identity));
        if (user != null) {
            // bound: the session is open, the answer carries no bind token
            if (!closed(exchange, user)) {
                // A closed account is answered with 410 or 451 by closed(); otherwise the cookie
                // is set and the body is empty.
                exchange.setCookie(ServerState.SESSION_COOKIE, mState.openSession(user.id), SESSION_MAX_AGE);
                exchange.sendEmpty(200);
            }
            return;
        }
        // Each unbound login issues a new bind token; earlier ones for the same identity stay
        // valid.
        String bindToken = UUID.randomUUID().toString();
        mBindTokens.put(bindToken, identity);
        exchange.sendJson(200, map("token", bindToken));
    }

    private void socialRegister(ApiServer.Exchange exchange) throws IOException {
        JsonObject body = json(exchange);
        String appName = str(body, "app_name");
        // String.valueOf turns a missing token into the key "null", because ConcurrentHashMap.get
        // would throw on a null key.
        String identity = mBindTokens.get(String.valueOf(str(body, "bind_token")));
        // The token must be used with the app it was issued for; the identity starts with that
        // app's name and a colon.
        if (identity == null || !identity.startsWith(appName + ":")) {
            exchange.sendError(403, "授权已过期，请重新登录");
            return;
        }
        // The bind token is single-use. The new account has no phone and closedStatus 0, so the
        // session opens without a closed() check.
        mBindTokens.remove(str(body, "bind_token"));
        ServerState.User user = mState.addUser(null, appName + "用户");
        account(user.id).socials.add(appName);
        mSocialBindings.put(identity, user.id);
        exchange.setCookie(ServerState.SESSION_COOKIE, mState.openSession(user.id), SESSION_MAX_AGE);
        exchange.sendJson(200, new LinkedHashMap<>());
    }

    private void socialBind(ApiServer.Exchange exchange) throws IOException {
        JsonObject body = json(exchange);
        String appName = str(body, "app_name");
        String bindToken = str(body, "bind_token");
        // Null is checked here for the same reason as the String.valueOf in socialRegister: a null
        // key would throw.
        String identity = bindToken == null ? null : mBindTokens.get(bindToken);
        if (identity == null || !identity.startsWith(appName + ":")) {
            exchange.sendError(403, "授权已过期，请重新登录");
            return;
        }
        ServerState.User user = null;
        // The session comes from a "cookies" array in the body, not from the request's cookies.
        // With several session entries, the last one wins because the loop does not stop.
        JsonElement cookies = body == null ? null : body.get("cookies");
        if (cookies != null && cookies.isJsonArray()) {
            for (JsonElement cookie : cookies.getAsJsonArray()) {
                // An array element that is not a JSON object makes Gson throw.
                JsonObject c = cookie.getAsJsonObject();
                if (ServerState.SESSION_COOKIE.equals(str(c, "name"))) {
                    user = mState.getUser(mState.userIdForSession(str(c, "value")));
                }
            }
        }
        if (user == null) {
            exchange.sendError(401, "请先登录");
            return;
        }
        Account account = account(user.id);
        // A user binds at most one sign-in per app. A refusal keeps the bind token, because it is
        // removed only on success.
        if (account.socials.contains(appName)) {
            exchange.sendError(409, "该账号已绑定其他" + appName + "账号");
            return;
        }
        mBindTokens.remove(bindToken);
        account.socials.add(appName);
        mSocialBindings.put(identity, user.id);
        exchange.sendJson(200, new LinkedHashMap<>());
    }

    private void logout(ApiServer.Exchange exchange) throws IOException {
        // Answers 200 whether or not a session cookie was sent.
        mState.closeSession(exchange.cookie(ServerState.SESSION_COOKIE));
        exchange.sendJson(200, new LinkedHashMap<>());
    }

    // ---------------------------------------------------------------- helpers

    private Account account(String userId) {
        // Any lookup creates an entry, so the dateJoined of a user created outside addUser is the
        // time of first lookup here.
        return mAccounts.computeIfAbsent(userId, id -> new Account());
    }

    private ServerState.User findByAccount(String name) {
        if (name == null) {
            return null;
        }
        // This is a linear scan over every Account. Falling back to findByPhone lets a phone
        // number serve as the login name.
        for (Map.Entry<String, Account> entry : mAccounts.entrySet()) {
            if (name.equals(entry.getValue().username)) {
                return mState.getUser(entry.getKey());
            }
        }
        return findByPhone(name);
    }

    /** Checks the code sent to the phone and uses it up. */
    private synchronized boolean takeCode(String mobile, String code) {
        SmsCode sent = mobile == null ? null : mSmsCodes.get(mobile);
        if (sent == null || code == null || !sent.code.equals(code)
                || System.currentTimeMillis() - sent.issuedAt > SMS_CODE_TTL_MS) {
            return false;
        }
        // issuedAt is kept, so the 60 s send interval still counts from the original send. The
        // six-digit code no longer matches.
        mSmsCodes.put(mobile, new SmsCode("", sent.issuedAt));
        return true;
    }

    private void startSession(ApiServer.Exchange exchange, ServerState.User user) throws IOException {
        // This runs before the cookie is set, so a closed account never gets a session here.
        if (closed(exchange, user)) {
            return;
        }
        exchange.setCookie(ServerState.SESSION_COOKIE, mState.openSession(user.id), SESSION_MAX_AGE);
        exchange.sendJson(200, userOf(user));
    }

    /** Answers 410/451 for a removed or blocked account. */
    private boolean closed(ApiServer.Exchange exchange, ServerState.User user) throws IOException {
        int status = account(user.id).closedStatus;
        if (status != 0) {
            // The stored status is sent as the HTTP status. Any nonzero value other than 451 gets
            // the removed-account message.
            exchange.sendError(status, status == 451 ? "账号已被封禁" : "账号已注销");
            return true;
        }
        return false;
    }

    private void conflict(ApiServer.Exchange exchange, ServerState.User owner) throws IOException {
        // The same text goes under both "msg" and "message", with the owner's id so the client can
        // name the other account.
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("msg", "该手机号已绑定其他账号");
        body.put("message", "该手机号已绑定其他账号");
        body.put("user_id", owner.id);
        exchange.sendJson(409, body);
    }

    /**
     * username is null for users without an account name.
     */
    private Map<String, Object> userOf(ServerState.User user) {
        Account account = account(user.id);
        Map<String, Object> json = new LinkedHashMap<>();
        json.put("id", user.id);
        json.put("username", account.username);
        json.put("nickname", user.nickname);
        json.put("avatar_url", user.avatarUrl);
        json.put("date_joined", account.dateJoined);
        return json;
    }

    /**
     * A bound phone appears first, as provider "phone", and is followed by app names in the order
     * they were bound.
     */
    private Map<String, Object> detailOf(ServerState.User user) {
        Map<String, Object> json = userOf(user);
        java.util.List<Map<String, Object>> socials = new java.util.ArrayList<>();
        if (user.mobile != null) {
            socials.add(map("provider_name", "phone"));
        }
        for (String provider : account(user.id).socials) {
            socials.add(map("provider_name", provider));
        }
        json.put("socials", socials);
        json.put("is_deactivating", user.isDeactivating);
        return json;
    }

    private static Map<String, Object> map(String key, Object value) {
        Map<String, Object> json = new LinkedHashMap<>();
        json.put(key, value);
        return json;
    }

    private static boolean isPhone(String mobile) {
        // The value must be "1" followed by ten digits, 11 characters in all: "13812345678"
        // passes, while "+8613812345678" is rejected.
        return mobile != null && mobile.matches("1\\d{10}");
    }

    /**
     * An empty body or JSON that is not an object gives null. Malformed JSON makes JsonParser
     * throw JsonSyntaxException, which is unchecked.
     */
    private static JsonObject json(ApiServer.Exchange exchange) throws IOException {
        String text = exchange.body();
        if (text == null || text.isEmpty()) {
            return null;
        }
        JsonElement json = JsonParser.parseString(text);
        return json.isJsonObject() ? json.getAsJsonObject() : null;
    }

    private static String str(JsonObject body, String key) {
        // A missing key or a JSON null gives null; numbers and booleans come back as their text.
        if (body == null || !body.has(key) || body.get(key).isJsonNull()) {
            return null;
        }
        return body.get(key).getAsString();
    }
}
