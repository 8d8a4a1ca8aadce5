/*
 * Hands out the context's own LayoutInflater; the private constructor keeps the class static-only.
 */
package com.solvilix.core.screen;

import android.content.Context;
import android.view.LayoutInflater;

/**
 * The inflater for a screen's views.
 */
public final class ScreenInflater {

    private ScreenInflater() {
    }

    public static LayoutInflater inflaterFor(Context context) {
        return LayoutInflater.from(context);
    }
}
