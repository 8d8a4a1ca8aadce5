package com.solvilix.biz.common.utils;

import android.transition.TransitionManager;
import android.view.View;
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

    /** Takes the view out of its parent, if it has one. */
    public static void removeFromParent(View view) {
        if (view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
    }
}
