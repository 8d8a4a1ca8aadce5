package com.solvilix.bay.biz.words.model;

import androidx.annotation.Keep;

import java.util.List;

/**
 * A word as the server describes it: its id, its text and its interpretations (senses).
 */
@Keep
public class Vocabulary {

    private String id;
    private String content;
    private List<Interpretation> interpretationList;

    public String getId() {
        return id;
    }

    public String getContent() {
        return content;
    }

    public List<Interpretation> getInterpretationList() {
        return interpretationList;
    }
}
