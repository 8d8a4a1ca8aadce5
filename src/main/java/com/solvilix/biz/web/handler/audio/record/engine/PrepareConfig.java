package com.solvilix.biz.web.handler.audio.record.engine;

/**
 * What the page asks of a recording (its "recorder" JSON): the engine ("default" or "aec"), a
 * prompt to play while recording, and the text that explains the microphone permission.
 */
public class PrepareConfig {

    public String engine;
    public PromptAudio promptAudio;
    public String permissionExplainMessage;

    public static class PromptAudio {
        public String url;
    }
}
