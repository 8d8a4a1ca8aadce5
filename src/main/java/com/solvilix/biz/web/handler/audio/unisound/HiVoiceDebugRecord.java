package com.solvilix.biz.web.handler.audio.unisound;

import java.util.Map;

/**
 * One evaluated recording, as the record-debug screen lists it: where it was recorded, what was
 * sent, what came back (or the error), and the CDN copy once the baydn upload is done.
 */
public class HiVoiceDebugRecord {
    public final long timestamp;
    public final String engineName;
    public final String localFilePath;
    public final long localFileSize;
    public final Map headers;
    public final Map body;
    public final String responseJson;
    public final HiVoiceSessionInfo sessionInfo;
    public final String errorMessage;
    public final int score;
    public final String userText;
    public volatile String cdnUrl;

    public HiVoiceDebugRecord(long timestamp, String engineName, String localFilePath, long localFileSize,
            Map headers, Map body, String responseJson, HiVoiceSessionInfo sessionInfo,
            String errorMessage, int score, String userText) {
        this.timestamp = timestamp;
        this.engineName = engineName;
        this.localFilePath = localFilePath;
        this.localFileSize = localFileSize;
        this.headers = headers;
        this.body = body;
        this.responseJson = responseJson;
        this.sessionInfo = sessionInfo;
        this.errorMessage = errorMessage;
        this.score = score;
        this.userText = userText;
    }

    /** The text the speaker was asked to say (the body's "text"). */
    public String targetText() {
        Object text = body != null ? body.get("text") : null;
        return text != null ? text.toString() : "";
    }
}
