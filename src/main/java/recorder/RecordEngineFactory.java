package recorder;

import android.content.Context;

import com.solvilix.biz.web.handler.audio.record.engine.RecordEngine;

/**
 * The record engines by name: "aec" records with the platform's echo canceller on (for a prompt
 * played through the speaker), any other name is the plain "default" engine.
 */
public final class RecordEngineFactory {

    private RecordEngineFactory() {
    }

    public static RecordEngine create(Context context, String name) {
        return new AudioRecordEngine(context, "aec".equals(name));
    }
}
