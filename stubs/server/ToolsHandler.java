/*
 * Part of the backend stand-in (see ApiServer): the endpoints of the app's tools: the device's
 * log-upload option (turned on per user by a test or an operator, cleared by the app after an
 * upload), Kibbeat business logs, the signed-in user's session status and expiry, and the hot-patch
 * service (/lune/tinker_v2: check for a published patch, download it, log the install result), and
 * the store link the xiaomi channel opens, and the newest app release (/api/v3/app/upgrade).
 */
package server;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class ToolsHandler {

    static final String PATH_UPLOAD_OPTION = "/api/v3/log/upload-option";
    static final String PATH_KIB_LOGS = "/api/v3/kib/logs";
    static final String PATH_SESSION = "/api/v3/session";
    static final String PATH_PATCH_CHECK = "/lune/tinker_v2/check";
    static final String PATH_PATCH_FILE = "/lune/tinker_v2/patch";
    static final String PATH_PATCH_LOG = "/lune/tinker_v2/log";
    static final String PATH_MARKET_URL = "/api/v3/market/url";
    static final String PATH_UPGRADE = "/api/v3/app/upgrade";

    /** Sessions last 30 days from the first request that shows them. */
    private static final long SESSION_SECONDS = 30L * 24 * 3600;

    /** A patch published for one app version. */
    public static final class Patch {
        public final String app;
        public final String version;
        public final String id;
        public final byte[] content;

        Patch(String app, String version, String id, byte[] content) {
            this.app = app;
            this.version = version;
            this.id = id;
            this.content = content;
        }
    }

    private final Set<String> mUploadOn = ConcurrentHashMap.newKeySet();
    private final List<String> mKibLogs = Collections.synchronizedList(new ArrayList<>());
    private final Map<String, Long> mSessionExpiry = new ConcurrentHashMap<>();
    private final Map<String, Patch> mPatches = new ConcurrentHashMap<>();
    private final List<String> mPatchLogs = Collections.synchronizedList(new ArrayList<>());
    private volatile Map<String, Object> mRelease;

    void register(ApiServer server) {
        server.route("GET", PATH_UPLOAD_OPTION, this::uploadOption);
        server.route("DELETE", PATH_UPLOAD_OPTION, this::deleteUploadOption);
        server.route("POST", PATH_KIB_LOGS, this::kibLog);
        server.route("GET", PATH_SESSION, this::session);
        server.route("POST", PATH_PATCH_CHECK, this::patchCheck);
        server.route("GET", PATH_PATCH_FILE, this::patchFile);
        server.route("POST", PATH_PATCH_LOG, this::patchLog);
        server.route("GET", PATH_MARKET_URL, this::marketUrl);
        server.route("GET", PATH_UPGRADE, this::upgrade);
    }

    /** Publishes a release; the upgrade endpoint answers the newest one published. */
    public void publishRelease(int versionCode, String versionName, String releaseNote, boolean needAlert) {
        Map<String, Object> release = new LinkedHashMap<>();
        release.put("id", String.valueOf(versionCode));
        release.put("version_code", versionCode);
        release.put("version_name", versionName);
        release.put("codename", versionName);
        release.put("release_note", releaseNote);
        release.put("release_date", java.time.LocalDate.now().toString());
        release.put("need_alert", needAlert);
        release.put("is_current", true);
        mRelease = release;
    }

    /** The newest release, or 404 while none is published. */
    private void upgrade(ApiServer.Exchange exchange) throws IOException {
        Map<String, Object> release = mRelease;
        if (release == null) {
            exchange.sendError(404, "No release published");
            return;
        }
        exchange.sendJson(200, release);
    }

    /** Asks the user's device to upload its logs once. */
    public void setUploadOption(String userId, boolean on) {
        if (on) {
            mUploadOn.add(userId);
        } else {
            mUploadOn.remove(userId);
        }
    }

    public boolean isUploadOptionOn(String userId) {
        return mUploadOn.contains(userId);
    }

    public List<String> getKibLogs() {
        synchronized (mKibLogs) {
            return new ArrayList<>(mKibLogs);
        }
    }

    /** Publishes a patch for the app's version; a later one for the same version replaces it. */
    public void publishPatch(String app, String version, String id, byte[] content) {
        mPatches.put(app + "@" + version, new Patch(app, version, id, content));
    }

    public List<String> getPatchLogs() {
        synchronized (mPatchLogs) {
            return new ArrayList<>(mPatchLogs);
        }
    }

    private String signedIn(ApiServer.Exchange exchange) throws IOException {
        String userId = exchange.userId();
        if (userId == null) {
            exchange.sendError(401, "Authentication credentials were not provided.");
        }
        return userId;
    }

    /** {upload_option: bool} */
    private void uploadOption(ApiServer.Exchange exchange) throws IOException {
        String userId = signedIn(exchange);
        if (userId == null) {
            return;
        }
        exchange.sendJson(200, Collections.singletonMap("upload_option", mUploadOn.contains(userId)));
    }

    private void deleteUploadOption(ApiServer.Exchange exchange) throws IOException {
        String userId = signedIn(exchange);
        if (userId == null) {
            return;
        }
        mUploadOn.remove(userId);
        exchange.sendJson(200, Collections.emptyMap());
    }

    /** Keeps the record ({biz, action, data}) as it came. */
    private void kibLog(ApiServer.Exchange exchange) throws IOException {
        String body = exchange.body();
        JsonParser.parseString(body).getAsJsonObject();
        mKibLogs.add(body);
        exchange.sendJson(200, Collections.emptyMap());
    }

    /** {status: 0 valid | 1 replaced by a newer login, exp: epoch seconds} */
    private void session(ApiServer.Exchange exchange) throws IOException {
        String token = exchange.cookie(ServerState.SESSION_COOKIE);
        boolean replaced = exchange.sessionReplaced();
        if (!replaced && exchange.userId() == null) {
            exchange.sendError(401, "Authentication credentials were not provided.");
            return;
        }
        long exp = mSessionExpiry.computeIfAbsent(token,
                t -> System.currentTimeMillis() / 1000 + SESSION_SECONDS);
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("status", replaced ? 1 : 0);
        body.put("exp", exp);
        exchange.sendJson(200, body);
    }

    /**
     * Body: the client spec {app, flavor, version, version_code, patch_id}. Answers the patch
     * published for app and version, {id, hash, url, patch_id}, or {} when there is none or the
     * client already has it.
     */
    private void patchCheck(ApiServer.Exchange exchange) throws IOException {
        JsonObject spec = JsonParser.parseString(exchange.body()).getAsJsonObject();
        String app = string(spec, "app");
        String version = string(spec, "version");
        String current = string(spec, "patch_id");
        Patch patch = mPatches.get(app + "@" + version);
        if (patch == null || patch.id.equals(current)) {
            exchange.sendJson(200, Collections.emptyMap());
            return;
        }
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("id", patch.id);
        body.put("hash", md5(patch.content));
        body.put("url", "http://" + exchange.header("Host") + PATH_PATCH_FILE + "?id=" + patch.id);
        body.put("patch_id", patch.id);
        exchange.sendJson(200, body);
    }

    private void patchFile(ApiServer.Exchange exchange) throws IOException {
        String id = exchange.query("id");
        for (Patch patch : mPatches.values()) {
            if (patch.id.equals(id)) {
                exchange.send(200, "application/octet-stream", patch.content);
                return;
            }
        }
        exchange.sendError(404, "No such patch: " + id);
    }

    /** Keeps the install result {app, flavor, id, version, success} as it came. */
    private void patchLog(ApiServer.Exchange exchange) throws IOException {
        String body = exchange.body();
        JsonParser.parseString(body).getAsJsonObject();
        mPatchLogs.add(body);
        exchange.sendJson(200, Collections.emptyMap());
    }

    /** {url}: the xiaomi store's link to the package, sent from the source package. */
    private void marketUrl(ApiServer.Exchange exchange) throws IOException {
        String pkg = exchange.query("package_name");
        if (pkg == null || pkg.isEmpty()) {
            exchange.sendError(400, "package_name is required");
            return;
        }
        String url = "mimarket://details?id=" + pkg + "&back=true&ref=" + exchange.query("source_package_name");
        exchange.sendJson(200, Collections.singletonMap("url", url));
    }

    private static String string(JsonObject object, String name) {
        return object.has(name) && !object.get(name).isJsonNull() ? object.get(name).getAsString() : null;
    }

    private static String md5(byte[] content) {
        try {
            byte[] digest = java.security.MessageDigest.getInstance("MD5").digest(content);
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
