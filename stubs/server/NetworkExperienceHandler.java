/*
 * Part of the backend stand-in (see ApiServer): the network-experience service under
 * <API v3 base>/mobileexperience/: the remote config (ETag, 304 on If-None-Match, the client's
 * network cohort in X-Mobile-Network-Cohort), the gzip event-batch ingest (validated, stored,
 * answered per event), and the HTTPDNS credentials, which answer 404 here: the real ones are
 * encoded for the native Bays4 library, which does not load.
 */
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Inet6Address;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

/**
 * Serves three routes set up by register(): the config GET, the gzip batch ingest POST, and a
 * credentials GET that always answers 404. The config body is whatever setConfig last stored
 * (defaultConfig("localhost") at first), and its ETag is the first 16 hex digits of its SHA-256,
 * so a client that sends that ETag back in If-None-Match gets an empty 304. Each config answer
 * carries a cohort header: "unknown" for IPv6 callers and "domestic_ipv4" otherwise. Ingest first
 * answers with any non-200 status set by setIngestStatus, then requires gzip and caps the body at
 * 256 KiB compressed and 1 MiB unpacked. After the batch-level checks pass, it stores the whole
 * batch and judges each event on its own: only accepted events reach getEvents, while
 * getBatchCount counts every stored batch.
 */
public final class NetworkExperienceHandler {

    static final String ROOT = "/mobileexperience/v1/network/";
    static final String PATH_CONFIG = ROOT + "config";
    static final String PATH_INGEST = ROOT + "events:batchIngest";
    static final String PATH_CREDENTIALS = ROOT + "httpdns-credentials";

    private static final int MAX_COMPRESSED = 262144;
    private static final int MAX_UNCOMPRESSED = 1048576;
    private static final int MAX_EVENT_BYTES = 16384;
    private static final int MAX_EVENTS = 100;
    private static final Pattern UUID = Pattern.compile(
            "[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}");
    private static final Set<String> EVENT_TYPES = new HashSet<>(Arrays.asList(
            "network_request", "network_feedback_binding", "network_diagnostic", "network_sdk_health"));

    private volatile String mConfig;
    private volatile int mIngestStatus = 200;
    private final List<JsonObject> mBatches = Collections.synchronizedList(new ArrayList<>());
    private final List<JsonObject> mEvents = Collections.synchronizedList(new ArrayList<>());

    NetworkExperienceHandler() {
        mConfig = defaultConfig("localhost");
    }

    void register(ApiServer server) {
        server.route("GET", PATH_CONFIG, this::config);
        server.route("POST", PATH_INGEST, this::ingest);
        server.route("GET", PATH_CREDENTIALS, this::credentials);
    }

    /** Publishes another config (its ETag follows its content). */
    public void setConfig(String json) {
        mConfig = json;
    }

    /** A status the ingest answers with instead of taking the batch (200 takes batches again). */
    public void setIngestStatus(int status) {
        mIngestStatus = status;
    }

    /** Every event taken so far, in arrival order. */
    public List<JsonObject> getEvents() {
        synchronized (mEvents) {
            return new ArrayList<>(mEvents);
        }
    }

    public int getBatchCount() {
        return mBatches.size();
    }

    /**
     * The contract's config for one catalogued API host: collection on, the bundled fallbacks and
     * budgets, an upload every 2 events, and a slow-request rule at 500 ms for that host.
     */
    public static String defaultConfig(String host) {
        return "{\"schema_version\":\"1.0.0\",\"config_version\":\"standin-1\","
                + "\"published_at\":\"2025-01-01T00:00:00Z\",\"expires_at\":\"2099-01-01T00:00:00Z\","
                + "\"kill_switch\":{\"collection_disabled\":false,\"active_diagnostics_disabled\":false},"
                + "\"resolution_policy\":{\"kill_switch_precedence\":\"highest\","
                + "\"specificity_dimensions\":[\"target\",\"diagnostic_type_or_route\",\"network_cohort\",\"platform\",\"version\"],"
                + "\"winner\":\"most_matching_dimensions\",\"tie_policy\":\"reject_entire_config\"},"
                + "\"fallbacks\":{\"baseline_sample_rate\":0.001,\"dns_incomplete_threshold_ms\":2000,"
                + "\"slow_promotion_without_rule\":\"disabled\",\"active_diagnostics_enabled\":false,"
                + "\"invalid_config_policy\":\"reject_and_use_fallbacks\"},"
                + "\"diagnostic_budget\":{\"device_per_day\":3,\"same_target_cooldown_seconds\":3600,\"max_elapsed_ms\":3000,"
                + "\"max_transferred_bytes\":65536,\"system_per_minute\":60,\"same_target_per_minute\":10},"
                + "\"feedback_buffer\":{\"window_seconds\":300,\"max_events\":100,\"max_bytes\":65536,\"snapshot_ttl_seconds\":600},"
                + "\"reliable_queue\":{\"max_bytes\":1048576,\"event_ttl_seconds\":86400,\"total_disk_max_bytes\":3145728},"
                + "\"upload\":{\"flush_event_count\":2,\"flush_bytes\":4096,\"check_interval_seconds\":15,\"min_flush_events\":1,"
                + "\"max_event_age_seconds\":30,\"network_policy\":\"any\",\"batch_max_events\":100,\"max_compressed_bytes\":262144,"
                + "\"max_uncompressed_bytes\":1048576,\"max_event_bytes\":16384},"
                + "\"allowlist\":{\"mode\":\"narrow_only\",\"targets\":[{\"host\":\"" + host + "\"}]},"
                + "\"rules\":[{\"rule_id\":\"slow\",\"rule_type\":\"slow_request_threshold\",\"enabled\":true,"
                + "\"scope\":{\"target\":{\"host\":\"" + host + "\",\"route_id\":\"unmapped\"}},"
                + "\"settings\":{\"logical_request_threshold_ms\":500}}]}";
    }

    // ---------------------------------------------------------------- config

    private void config(ApiServer.Exchange exchange) throws IOException {
        String body = mConfig;
        String etag = "\"" + sha256(body).substring(0, 16) + "\"";
        HttpExchange http = exchange.http();
        http.getResponseHeaders().set("X-Mobile-Network-Cohort", cohortOf(http));
        if (etag.equals(exchange.header("If-None-Match"))) {
            exchange.sendEmpty(304);
            return;
        }
        http.getResponseHeaders().set("ETag", etag);
        exchange.sendBytes(200, "application/json; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
    }

    /** The service sorts clients by the address family they reach it over. */
    private static String cohortOf(HttpExchange http) {
        return http.getRemoteAddress().getAddress() instanceof Inet6Address ? "unknown" : "domestic_ipv4";
    }

    // ---------------------------------------------------------------- ingest

    private void ingest(ApiServer.Exchange exchange) throws IOException {
        int status = mIngestStatus;
        if (status != 200) {
            exchange.sendError(status, "Ingest unavailable");
            return;
        }
        if (!"gzip".equalsIgnoreCase(exchange.header("Content-Encoding"))) {
            exchange.sendError(415, "The batch must be gzip-encoded");
            return;
        }
        byte[] compressed = exchange.bodyBytes();
        if (compressed.length > MAX_COMPRESSED) {
            exchange.sendError(413, "Batch too large");
            return;
        }
        byte[] raw;
        try {
            raw = gunzip(compressed);
        } catch (IOException e) {
            exchange.sendError(400, "Body is not gzip");
            return;
        }
        if (raw == null) {
            exchange.sendError(413, "Batch too large");
            return;
        }
        JsonObject batch;
        try {
            batch = JsonParser.parseString(new String(raw, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (RuntimeException e) {
            exchange.sendError(400, "Body is not a JSON object");
            return;
        }
        String problem = validateBatch(batch);
        if (problem != null) {
            exchange.sendError(400, problem);
            return;
        }
        mBatches.add(batch);
        JsonArray results = new JsonArray();
        for (JsonElement element : batch.getAsJsonArray("events")) {
            JsonObject result = new JsonObject();
            JsonObject event = element.isJsonObject() ? element.getAsJsonObject() : null;
            String eventId = event != null && event.has("event_id") && event.get("event_id").isJsonPrimitive()
                    ? event.get("event_id").getAsString() : null;
            result.addProperty("event_id", eventId);
            String reason = validateEvent(event, eventId);
            if (reason == null) {
                mEvents.add(event);
                result.addProperty("status", "accepted");
            } else {
                result.addProperty("status", "rejected");
                result.addProperty("code", reason);
            }
            results.add(result);
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("batch_id", batch.get("batch_id").getAsString());
        answer.add("results", results);
        exchange.sendBytes(200, "application/json; charset=utf-8", answer.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static String validateBatch(JsonObject batch) {
        if (!batch.has("schema_version") || !"1.0.0".equals(batch.get("schema_version").getAsString())) {
            return "Unsupported schema_version";
        }
        if (!batch.has("batch_id") || !UUID.matcher(batch.get("batch_id").getAsString()).matches()) {
            return "batch_id must be a UUID";
        }
        if (!batch.has("sent_at") || !batch.get("sent_at").getAsString().endsWith("Z")) {
            return "sent_at must be a UTC timestamp";
        }
        if (!batch.has("events") || !batch.get("events").isJsonArray()) {
            return "events must be an array";
        }
        int count = batch.getAsJsonArray("events").size();
        if (count < 1 || count > MAX_EVENTS) {
            return "events must hold 1 to " + MAX_EVENTS + " events";
        }
        return null;
    }

    private static String validateEvent(JsonObject event, String eventId) {
        if (event == null) {
            return "not_an_object";
        }
        if (eventId == null || !UUID.matcher(eventId).matches()) {
            return "invalid_event_id";
        }
        if (!event.has("event_type") || !EVENT_TYPES.contains(event.get("event_type").getAsString())) {
            return "unknown_event_type";
        }
        if (event.toString().getBytes(StandardCharsets.UTF_8).length > MAX_EVENT_BYTES) {
            return "event_too_large";
        }
        return null;
    }

    /** Null when the batch unpacks to more than the contract allows. */
    private static byte[] gunzip(byte[] compressed) throws IOException {
        try (InputStream in = new GZIPInputStream(new ByteArrayInputStream(compressed))) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
                if (out.size() > MAX_UNCOMPRESSED) {
                    return null;
                }
            }
            return out.toByteArray();
        }
    }

    // ---------------------------------------------------------------- credentials

    private void credentials(ApiServer.Exchange exchange) throws IOException {
        exchange.sendError(404, "No HTTPDNS credentials for this client");
    }

    private static String sha256(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
