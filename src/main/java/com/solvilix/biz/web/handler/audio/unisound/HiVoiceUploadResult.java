package com.solvilix.biz.web.handler.audio.unisound;

/**
 * What the evaluation answered for one recording: its whole JSON answer (read for score and
 * recognized text by HiVoiceDebugManager) and the session it ran in.
 */
public class HiVoiceUploadResult {
    public String responseJson;
    public HiVoiceSessionInfo sessionInfo;
}
