package com.solvilix.core.screen;

import android.content.Context;

/**
 * Size checks of the current screen.
 */
public final class ScreenMetrics {

    private ScreenMetrics() {
    }

    /** Whether the screen is at least the given width, in dp. */
    public static boolean isWidthAtLeast(Context context, int widthDp) {
        return context.getResources().getConfiguration().screenWidthDp >= widthDp;
    }
}
