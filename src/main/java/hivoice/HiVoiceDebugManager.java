package hivoice;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.solvilix.biz.web.handler.audio.unisound.HiVoiceDebugRecord;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The recordings evaluated in this run (newest first) for the record-debug screen, the CDN copy
 * of each recording file, and the media code the page last used for the CDN.
 */
public final class HiVoiceDebugManager {

    private static final HiVoiceDebugManager INSTANCE = new HiVoiceDebugManager();

    private final List<HiVoiceDebugRecord> records = new ArrayList<>();
    private final Map<String, String> uploadUrls = new ConcurrentHashMap<>();
    private volatile String mediaCode;

    public static HiVoiceDebugManager getInstance() {
        return INSTANCE;
    }

    public synchronized void addRecord(HiVoiceDebugRecord record) {
        String cdn = record.localFilePath != null ? uploadUrls.get(record.localFilePath) : null;
        if (cdn != null) {
            record.cdnUrl = cdn;
        }
        records.add(0, record);
    }

    public synchronized List<HiVoiceDebugRecord> getRecords() {
        return new ArrayList<>(records);
    }

    public synchronized void clear() {
        records.clear();
        uploadUrls.clear();
    }

    /** The CDN copy of a recording file, kept for a record that comes later. */
    public void putUploadUrl(String filePath, String url) {
        updateCdnUrl(filePath, url);
    }

    public synchronized void updateCdnUrl(String filePath, String url) {
        uploadUrls.put(filePath, url);
        for (HiVoiceDebugRecord record : records) {
            if (filePath.equals(record.localFilePath)) {
                record.cdnUrl = url;
            }
        }
    }

    public String getMediaCode() {
        return mediaCode;
    }

    public void setMediaCode(String mediaCode) {
        this.mediaCode = mediaCode;
    }

    /** The evaluation's score ("result".score, or a top-level score); -1 when it gave none. */
    public static int parseScore(String responseJson) {
        JsonElement score = field(responseJson, "score");
        try {
            return score != null ? Math.round(score.getAsFloat()) : -1;
        } catch (RuntimeException e) {
            return -1;
        }
    }

    /** The text the evaluation heard ("result".userText or user_text, or a top-level one); null when it gave none. */
    public static String parseUserText(String responseJson) {
        JsonElement text = field(responseJson, "userText");
        if (text == null) {
            text = field(responseJson, "user_text");
        }
        return text != null ? text.getAsString() : null;
    }

    private static JsonElement field(String json, String name) {
        if (json == null) {
            return null;
        }
        try {
            JsonObject object = JsonParser.parseString(json).getAsJsonObject();
            JsonElement result = object.get("result");
            if (result != null && result.isJsonObject() && result.getAsJsonObject().has(name)) {
                JsonElement value = result.getAsJsonObject().get(name);
                return value.isJsonNull() ? null : value;
            }
            JsonElement value = object.get(name);
            return value == null || value.isJsonNull() ? null : value;
        } catch (RuntimeException e) {
            return null;
        }
    }
}
