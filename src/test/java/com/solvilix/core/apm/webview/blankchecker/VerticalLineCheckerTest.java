/*
 * Checks VerticalLineChecker.isBlankRegion on a real view tree drawn in native graphics mode. A
 * white 300 by 600 frame is blank. After a dark view is placed low on the left, the full region is
 * no longer blank, while a region that ends above the block still is.
 */
package com.solvilix.core.apm.webview.blankchecker;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.FrameLayout;

import androidx.test.core.app.ApplicationProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class VerticalLineCheckerTest {

    /**
     * Measures exactly 300 by 600 and lays the view out at the origin. It runs again after a child
     * is added, so the child gets bounds.
     */
    private static void layout(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 300, 600);
    }

    @Test
    public void whitePageIsBlankAndDrawnPageIsNot() {
        Context context = ApplicationProvider.getApplicationContext();
        FrameLayout page = new FrameLayout(context);
        page.setBackgroundColor(Color.WHITE);
        layout(page);
        assertTrue(VerticalLineChecker.isBlankRegion(page, 0, 0, 300, 600));

        // a dark block under the first sampled line only (x = 50), low on the page
        View block = new View(context);
        block.setBackgroundColor(Color.DKGRAY);
        // An 80 by 40 block at the top left, moved down by 500. It covers x 0 to 80 and y 500 to
        // 540, so the region from 0 to 400 checked last does not reach it.
        page.addView(block, new FrameLayout.LayoutParams(80, 40));
        block.setTranslationY(500);
        layout(page);
        assertFalse(VerticalLineChecker.isBlankRegion(page, 0, 0, 300, 600));
        // the region above the block is still blank
        assertTrue(VerticalLineChecker.isBlankRegion(page, 0, 0, 300, 400));
    }
}
