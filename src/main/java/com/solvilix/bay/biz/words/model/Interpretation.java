package com.solvilix.bay.biz.words.model;

import androidx.annotation.Keep;

import java.util.List;

/**
 * One sense of a word: the dictionary it comes from and its pronunciations.
 */
@Keep
public class Interpretation {

    private String dictionary;
    private List<Pronunciation> pronunciationList;

    public String getDictionary() {
        return dictionary;
    }

    public List<Pronunciation> getPronunciationList() {
        return pronunciationList;
    }
}
