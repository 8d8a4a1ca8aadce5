package com.solvilix.bay.biz.words.model;

import androidx.annotation.Keep;

/**
 * A British or American pronunciation: its phonetic symbol and its audio.
 */
@Keep
public class Pronunciation {

    public enum Type {
        UK, US
    }

    private Type type;
    private String phoneticSymbol;
    private Audio audio;

    public Type getType() {
        return type;
    }

    public String getPhoneticSymbol() {
        return phoneticSymbol;
    }

    public Audio getAudio() {
        return audio;
    }
}
