/*
 * Holds the context of one recording upload (listener, engine name, file path, size, copied header
 * and body maps) and, when the upload observable reports an error, hands the error and that
 * context to RecordWebListener.dispatchUploadFailure.
 */
package com.solvilix.biz.web.handler.audio;

import java.util.Map;

import rx.functions.Action1;

public final class UploadFailureCallback implements Action1 {
    public final RecordWebListener listener;
    public final String engineName;
    public final String filePath;
    public final long fileSize;
    public final Map headers;
    public final Map body;

    public UploadFailureCallback(RecordWebListener listener, String engine, String filePath, long fileSize, Map headers, Map body) {
        this.listener = listener;
        this.engineName = engine;
        this.filePath = filePath;
        this.fileSize = fileSize;
        this.headers = headers;
        this.body = body;
    }

    @Override
    public final void call(Object o) {
        // The raw Action1 delivers an Object; the cast assumes the error path always passes a
        // Throwable.
        RecordWebListener.dispatchUploadFailure(this.listener, this.engineName, this.filePath, this.fileSize, this.headers, this.body, (Throwable) o);
    }
}
