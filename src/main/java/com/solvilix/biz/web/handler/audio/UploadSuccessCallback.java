/*
 * Holds the context of one recording upload (listener, engine name, file path, size, copied header
 * and body maps) and, when the upload observable emits its result, hands that result and context
 * to RecordWebListener.dispatchUploadSuccess for logging, debug storage and page notification.
 */
package com.solvilix.biz.web.handler.audio;

import com.solvilix.biz.web.handler.audio.unisound.HiVoiceUploadResult;

import java.util.Map;

import rx.functions.Action1;

public final class UploadSuccessCallback implements Action1 {
    public final RecordWebListener listener;
    public final String engineName;
    public final String filePath;
    public final long fileSize;
    public final Map headers;
    public final Map body;

    public UploadSuccessCallback(RecordWebListener listener, String engine, String filePath, long fileSize, Map headers, Map body) {
        this.listener = listener;
        this.engineName = engine;
        this.filePath = filePath;
        this.fileSize = fileSize;
        this.headers = headers;
        this.body = body;
    }

    @Override
    public final void call(Object o) {
        // The raw Action1 delivers an Object, which is cast to the HiVoiceUploadResult the upload
        // emits.
        RecordWebListener.dispatchUploadSuccess(this.listener, this.engineName, this.filePath, this.fileSize, this.headers, this.body, (HiVoiceUploadResult) o);
    }
}
