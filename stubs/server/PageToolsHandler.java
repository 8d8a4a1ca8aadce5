/*
 * Part of the backend stand-in (see ApiServer): what the page tools fetch and post. Files a page
 * links to (images to save, PDFs to preview) are published here by whoever runs the stand-in and
 * served back under /page-tools/files/<name>; recordings are uploaded to the media CDN
 * (/api/v3/media/baydn/upload) and handed to the speech-evaluation service
 * (/api/v3/hivoice/evaluate), which keeps each recording and answers with a session whose play
 * URL serves it back. The evaluation stand-in has no scoring engine: its result gives no score and
 * no recognized text, only what it received.
 */
package server;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class PageToolsHandler {

    public static final String PATH_FILES = "/page-tools/files/";
    public static final String PATH_BAYDN_UPLOAD = "/api/v3/media/baydn/upload";
    public static final String PATH_HIVOICE_EVALUATE = "/api/v3/hivoice/evaluate";

    /** One file kept by the stand-in. */
    public static final class StoredFile {
        public final String contentType;
        public final byte[] content;
        public final Map<String, String> headers;

        StoredFile(String contentType, byte[] content, Map<String, String> headers) {
            this.contentType = contentType;
            this.content = content;
            this.headers = headers;
        }
    }

    private final ApiServer mServer;
    private final Map<String, StoredFile> mFiles = new ConcurrentHashMap<>();
    private final List<String> mEvaluations = Collections.synchronizedList(new ArrayList<>());

    PageToolsHandler(ApiServer server) {
        mServer = server;
    }

    void register() {
        mServer.route("POST", PATH_BAYDN_UPLOAD, this::baydnUpload);
        mServer.route("POST", PATH_HIVOICE_EVALUATE, this::evaluate);
    }

    /** Publishes a file; returns the URL it is served at. */
    public String publish(String name, String contentType, byte[] content) {
        String path = PATH_FILES + name;
        mFiles.put(path, new StoredFile(contentType, content, Collections.emptyMap()));
        mServer.route("GET", path, exchange -> serve(exchange, path));
        return mServer.getBaseUrl() + path.substring(1);
    }

    public StoredFile file(String url) {
        return mFiles.get(url.substring(url.indexOf(PATH_FILES)));
    }

    /** The request headers of each evaluation asked for, as JSON, oldest first. */
    public List<String> evaluations() {
        return new ArrayList<>(mEvaluations);
    }

    private void serve(ApiServer.Exchange exchange, String path) throws IOException {
        StoredFile file = mFiles.get(path);
        // kept for an hour, as a CDN's files are
        exchange.addHeader("Cache-Control", "max-age=3600");
        exchange.sendBytes(200, file.contentType, file.content);
    }

    /** Body: the audio; query media_code names the CDN folder. Answers {"url": ...}. */
    private void baydnUpload(ApiServer.Exchange exchange) throws IOException {
        String mediaCode = exchange.query("media_code");
        if (mediaCode == null || mediaCode.isEmpty()) {
            exchange.sendError(400, "media_code required");
            return;
        }
        String url = publish(mediaCode + "/" + UUID.randomUUID() + ".wav",
                contentType(exchange), exchange.bodyBytes());
        JsonObject answer = new JsonObject();
        answer.addProperty("url", url);
        exchange.sendJson(200, answer);
    }

    /**
     * Headers: the page's evaluation headers (session-id, appkey, ...); query text and mode, the
     * page's body. Body: the audio. Answers the evaluation JSON with the session's play URL.
     */
    private void evaluate(ApiServer.Exchange exchange) throws IOException {
        String appKey = exchange.header("appkey");
        String sessionId = exchange.header("session-id");
        if (appKey == null || appKey.isEmpty() || sessionId == null || sessionId.isEmpty()) {
            exchange.sendError(401, "appkey and session-id required");
            return;
        }
        byte[] audio = exchange.bodyBytes();
        if (audio.length == 0) {
            exchange.sendError(400, "empty audio");
            return;
        }
        String playUrl = publish("hivoice/" + sessionId + ".wav", contentType(exchange), audio);
        JsonObject headers = new JsonObject();
        headers.addProperty("session-id", sessionId);
        headers.addProperty("appkey", appKey);
        mEvaluations.add(headers.toString());

        JsonObject result = new JsonObject();
        result.addProperty("mode", exchange.query("mode"));
        result.addProperty("audio_bytes", audio.length);
        JsonObject answer = new JsonObject();
        answer.addProperty("session_id", sessionId);
        answer.addProperty("audio_play_url", playUrl);
        answer.add("result", result);
        exchange.sendJson(200, answer);
    }

    private static String contentType(ApiServer.Exchange exchange) {
        String type = exchange.header("Content-Type");
        return type == null ? "application/octet-stream" : type;
    }
}
