package com.solvilix.bay.biz.words.model;

import androidx.annotation.Keep;

/**
 * The user's learning record of a word, carried alongside it.
 */
@Keep
public class LearnRecord {
}
