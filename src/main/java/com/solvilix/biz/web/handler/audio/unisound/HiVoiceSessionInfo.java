package com.solvilix.biz.web.handler.audio.unisound;

/**
 * The evaluation service's session for one recording: its id and where the service plays the
 * recording back from.
 */
public class HiVoiceSessionInfo {
    public String sessionId;
    public String audioPlayUrl;
}
