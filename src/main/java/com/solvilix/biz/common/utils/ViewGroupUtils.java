package com.solvilix.biz.common.utils;

import android.transition.TransitionManager;
import android.view.ViewGroup;

/**
 * Helpers for containers whose children are swapped.
 */
public final class ViewGroupUtils {

    private ViewGroupUtils() {
    }

    /** Animates the child changes that follow (views shown, hidden or added). */
    public static void prepare(ViewGroup container) {
        TransitionManager.beginDelayedTransition(container);
    }
}
