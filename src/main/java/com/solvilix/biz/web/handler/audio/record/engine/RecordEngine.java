package com.solvilix.biz.web.handler.audio.record.engine;

import java.io.File;

import recorder.PromptAudioFlag;

/**
 * Records the microphone into a file. prepare, then start; stop ends the recording and hands the
 * file to the listener, cancel drops it. Every listener call comes on the main thread.
 */
public interface RecordEngine {

    interface RecordEngineListener {
        void onRecordStarted();

        void onRecordFinished(String filePath);

        /** Loudness of the last stretch of sound, 0..1. */
        void onVolume(double volume);

        void onPrepared();

        void onRecordFailed(String errorMessage);

        void onPrepareFailed(String errorMessage);
    }

    void setListener(RecordEngineListener listener);

    void prepare(PrepareConfig config);

    void start(File file, PromptAudioFlag flag);

    void stop();

    void cancel();

    void release();

    boolean isRecording();

    boolean isPrepared();
}
