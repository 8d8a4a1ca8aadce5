/*
 * Lays a translucent dark ColorDrawable over a view through its overlay and removes it again. A
 * static WeakHashMap keeps one cover per view and lets covered views still be collected. Each
 * cover also listens for layout changes, so its drawable keeps matching the view's size.
 */
package com.solvilix.nightmode.renderer;

import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * A translucent dark layer drawn over a view (its overlay), for content that has no night theme
 * of its own. The layer follows the view's size.
 */
public final class NightThemeCover {

    /**
     * ARGB with alpha 0x99 (153 of 255, about 60 percent) over black.
     */
    static final int COVER_COLOR = 0x99000000;

    private static final Map<View, Cover> COVERS = new WeakHashMap<>();

    private NightThemeCover() {
    }

    public static void show(View view) {
        // A null view, or one already covered, is ignored, so calling show twice still adds only
        // one drawable and one listener.
        if (view == null || COVERS.containsKey(view)) {
            return;
        }
        Cover cover = new Cover(view);
        COVERS.put(view, cover);
        view.getOverlay().add(cover.drawable);
        view.addOnLayoutChangeListener(cover);
        view.invalidate();
    }

    /**
     * Same as show: the cover stays until hide.
     */
    public static void apply(View view) {
        show(view);
    }

    public static void hide(View view) {
        // The cover is removed from the map first, so a second hide finds nothing and returns.
        Cover cover = view == null ? null : COVERS.remove(view);
        if (cover == null) {
            return;
        }
        view.getOverlay().remove(cover.drawable);
        view.removeOnLayoutChangeListener(cover);
        view.invalidate();
    }

    public static boolean isShown(View view) {
        return COVERS.containsKey(view);
    }

    private static final class Cover implements View.OnLayoutChangeListener {

        final Drawable drawable = new ColorDrawable(COVER_COLOR);

        /**
         * Uses the current size, which is 0 by 0 before the view's first layout; onLayoutChange
         * corrects it later.
         */
        Cover(View view) {
            drawable.setBounds(0, 0, view.getWidth(), view.getHeight());
        }

        @Override
        public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft,
                int oldTop, int oldRight, int oldBottom) {
            // Overlay bounds are relative to the view, so only the size matters; for example, left
            // 10 and right 110 give a width of 100.
            drawable.setBounds(0, 0, right - left, bottom - top);
        }
    }
}
