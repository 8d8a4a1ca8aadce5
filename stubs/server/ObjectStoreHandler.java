/*
 * Part of the backend stand-in (see ApiServer): the media-token service and an object store that
 * speaks the part of the Aliyun OSS protocol the OSS Android SDK uses for a put: path-style
 * PUT /<bucket>/<key> signed "OSS <AccessKeyId>:<HMAC-SHA1 signature>" with the STS security token
 * in x-oss-security-token, then the upload callback (x-oss-callback / x-oss-callback-var, base64
 * JSON) posted to its URL, whose answer is handed back as the put's body. Tokens are minted by
 * GET /api/v3/media/token?type=&ext= (MediaToken's fields in snake_case, "Credentials" as STS
 * names it); the default callback answers {"data":{"url":...}} with the object's GET URL here.
 */
package server;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public final class ObjectStoreHandler {

    public static final String BUCKET = "goods-media";
    static final String PATH_TOKEN = "/api/v3/media/token";
    static final String PATH_CALLBACK = "/api/v3/media/callback";

    private final ApiServer mServer;
    /** AccessKeyId -> {secret, security token} of the tokens handed out. */
    private final Map<String, String[]> mKeys = new ConcurrentHashMap<>();
    private final Map<String, byte[]> mObjects = new ConcurrentHashMap<>();
    private final Map<String, String> mTypes = new ConcurrentHashMap<>();

    ObjectStoreHandler(ApiServer server) {
        mServer = server;
    }

    void register(ApiServer server) {
        server.route("GET", PATH_TOKEN, this::token);
        server.route("POST", PATH_CALLBACK, this::callback);
        server.routePrefix("PUT", "/" + BUCKET + "/", this::put);
        server.routePrefix("GET", "/" + BUCKET + "/", this::get);
    }

    /** The object stored under this key, or null. */
    public byte[] getObject(String key) {
        return mObjects.get(key);
    }

    public Map<String, byte[]> getObjects() {
        return mObjects;
    }

    /** A media token for one upload of this type: a fresh key and fresh STS credentials. */
    public Map<String, Object> mintToken(String type, String ext) {
        String id = "STS." + UUID.randomUUID().toString().replace("-", "");
        String secret = UUID.randomUUID().toString();
        String security = UUID.randomUUID().toString();
        mKeys.put(id, new String[] {secret, security});
        Map<String, Object> credentials = new LinkedHashMap<>();
        credentials.put("AccessKeyId", id);
        credentials.put("AccessKeySecret", secret);
        credentials.put("SecurityToken", security);
        Map<String, Object> token = new LinkedHashMap<>();
        token.put("endpoint", "http://127.0.0.1:" + mServer.getPort());
        token.put("bucket_name", BUCKET);
        token.put("key", type + "/" + UUID.randomUUID() + (ext == null || ext.isEmpty() ? "" : "." + ext));
        token.put("callback_url", mServer.getBaseUrl() + PATH_CALLBACK.substring(1));
        token.put("callback_body", "bucket=${bucket}&object=${object}&size=${size}&mime_type=${mimeType}");
        token.put("callback_content_type", "application/x-www-form-urlencoded");
        token.put("callback_vars", new LinkedHashMap<String, String>());
        token.put("Credentials", credentials);
        return token;
    }

    private void token(ApiServer.Exchange exchange) throws IOException {
        if (exchange.query("type") == null) {
            exchange.sendError(400, "type is required");
            return;
        }
        exchange.sendJson(200, mintToken(exchange.query("type"), exchange.query("ext")));
    }

    private void put(ApiServer.Exchange exchange) throws IOException {
        String key = exchange.path().substring(BUCKET.length() + 2);
        String[] auth = check(exchange, "/" + BUCKET + "/" + key);
        if (auth == null) {
            return;
        }
        byte[] body = exchange.bodyBytes();
        String etag = etag(body);
        mObjects.put(key, body);
        String type = exchange.header("Content-Type");
        mTypes.put(key, type == null ? "application/octet-stream" : type);
        exchange.addHeader("ETag", "\"" + etag + "\"");
        exchange.addHeader("x-oss-request-id", UUID.randomUUID().toString());
        String callback = exchange.header("x-oss-callback");
        if (callback == null) {
            exchange.sendEmpty(200);
            return;
        }
        JsonObject spec = JsonParser.parseString(decode(callback)).getAsJsonObject();
        String vars = exchange.header("x-oss-callback-var");
        JsonObject custom = vars == null ? new JsonObject() : JsonParser.parseString(decode(vars)).getAsJsonObject();
        String callbackBody = string(spec, "callbackBody")
                .replace("${bucket}", BUCKET).replace("${object}", key).replace("${etag}", etag)
                .replace("${size}", String.valueOf(body.length)).replace("${mimeType}", mTypes.get(key));
        for (String name : custom.keySet()) {
            callbackBody = callbackBody.replace("${" + name + "}", custom.get(name).getAsString());
        }
        try {
            // This stub posts the callback with no signature of its own. OSS adds an Authorization
            // header and an x-oss-pub-key-url header to each callback request so the receiver can
            // verify it.
            HttpURLConnection conn = (HttpURLConnection) new URL(string(spec, "callbackUrl")).openConnection();
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", string(spec, "callbackBodyType"));
            conn.getOutputStream().write(callbackBody.getBytes(StandardCharsets.UTF_8));
            if (conn.getResponseCode() / 100 != 2) {
                throw new IOException("callback answered " + conn.getResponseCode());
            }
            try (InputStream in = conn.getInputStream()) {
                exchange.sendBytes(200, "application/json", in.readAllBytes());
            }
        } catch (IOException | IllegalArgumentException e) {
            exchange.sendBytes(203, "application/xml", ossError("CallbackFailed", String.valueOf(e)));
        }
    }

    private void get(ApiServer.Exchange exchange) throws IOException {
        String key = exchange.path().substring(BUCKET.length() + 2);
        byte[] body = mObjects.get(key);
        if (body == null) {
            exchange.sendBytes(404, "application/xml", ossError("NoSuchKey", key));
            return;
        }
        exchange.sendBytes(200, mTypes.get(key), body);
    }

    /** The default upload callback: the stored object's URL, as the app's uploaders read it. */
    private void callback(ApiServer.Exchange exchange) throws IOException {
        String object = null;
        for (String pair : exchange.body().split("&")) {
            if (pair.startsWith("object=")) {
                object = java.net.URLDecoder.decode(pair.substring(7), StandardCharsets.UTF_8);
            }
        }
        if (object == null || !mObjects.containsKey(object)) {
            exchange.sendError(400, "unknown object");
            return;
        }
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("url", mServer.getBaseUrl() + BUCKET + "/" + object);
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("data", data);
        exchange.sendJson(200, answer);
    }

    /** Checks the OSS signature of the request; answers 403 and returns null when it fails. */
    private String[] check(ApiServer.Exchange exchange, String resource) throws IOException {
        String authorization = exchange.header("Authorization");
        String[] keys = null;
        String id = null;
        if (authorization != null && authorization.startsWith("OSS ") && authorization.indexOf(':') > 4) {
            id = authorization.substring(4, authorization.lastIndexOf(':'));
            keys = mKeys.get(id);
        }
        if (keys == null || !keys[1].equals(exchange.header("x-oss-security-token"))) {
            exchange.sendBytes(403, "application/xml", ossError("InvalidAccessKeyId", "unknown key or token"));
            return null;
        }
        TreeMap<String, String> ossHeaders = new TreeMap<>();
        for (Map.Entry<String, List<String>> header : exchange.headers().entrySet()) {
            String name = header.getKey().toLowerCase();
            if (name.startsWith("x-oss-")) {
                ossHeaders.put(name, String.join(",", header.getValue()));
            }
        }
        // Content-MD5 only enters the string to sign in this stub; OSS also checks it against the
        // body and rejects a mismatch. The Date header is likewise signed as given, while OSS also
        // rejects a request whose Date is too far from its own clock.
        StringBuilder toSign = new StringBuilder(exchange.method()).append('\n')
                .append(nonNull(exchange.header("Content-MD5"))).append('\n')
                .append(nonNull(exchange.header("Content-Type"))).append('\n')
                .append(nonNull(exchange.header("Date"))).append('\n');
        for (Map.Entry<String, String> header : ossHeaders.entrySet()) {
            toSign.append(header.getKey()).append(':').append(header.getValue().trim()).append('\n');
        }
        // Only the bucket and key path is signed here. In OSS, the signed resource also carries
        // any sub-resource of the query, which this stub ignores.
        toSign.append(resource);
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(keys[0].getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
            String signature = Base64.getEncoder().encodeToString(
                    mac.doFinal(toSign.toString().getBytes(StandardCharsets.UTF_8)));
            if (!authorization.equals("OSS " + id + ":" + signature)) {
                exchange.sendBytes(403, "application/xml", ossError("SignatureDoesNotMatch", toSign.toString()));
                return null;
            }
        } catch (java.security.GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
        return keys;
    }

    private static String etag(byte[] body) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(body)) {
                hex.append(String.format("%02X", b));
            }
            return hex.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] ossError(String code, String message) {
        return ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><Error><Code>" + code + "</Code><Message>"
                + message.replace("&", "&amp;").replace("<", "&lt;") + "</Message><RequestId>"
                + UUID.randomUUID() + "</RequestId></Error>").getBytes(StandardCharsets.UTF_8);
    }

    private static String decode(String base64) {
        return new String(Base64.getDecoder().decode(base64), StandardCharsets.UTF_8);
    }

    private static String string(JsonObject object, String name) {
        return object.has(name) && !object.get(name).isJsonNull() ? object.get(name).getAsString() : "";
    }

    private static String nonNull(String value) {
        return value == null ? "" : value;
    }
}
