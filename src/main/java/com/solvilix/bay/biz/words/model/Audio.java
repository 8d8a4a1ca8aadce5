package com.solvilix.bay.biz.words.model;

import androidx.annotation.Keep;

import java.util.List;

/**
 * A pronunciation's audio file: its name and the URLs it can be downloaded from.
 */
@Keep
public class Audio {

    private String name;
    private List<String> urlList;

    public String getName() {
        return name;
    }

    public List<String> getUrlList() {
        return urlList;
    }
}
