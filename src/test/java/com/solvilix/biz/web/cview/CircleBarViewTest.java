/*
 * Builds a CircleBarView from an attribute set with a 180 degree sweep and a 4dp bar width, links
 * a TextView and a listener, and animates to 50 of 100 over one second. The listener records the
 * drawn angle and formats the text from the time fraction, progress and max it receives. After the
 * animation both must reflect the end value.
 */
package com.solvilix.biz.web.cview;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.TextView;

import com.velrator.goods.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/**
 * The ring progress view, with its attributes from XML, animates to a value and reports each
 * frame's text.
 */
@RunWith(RobolectricTestRunner.class)
public class CircleBarViewTest {

    @Test
    public void animatesToTheValueWithItsAttributes() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.sweep_angle, "180")
                .addAttribute(R.attr.bar_width, "4dp")
                .build();
        CircleBarView bar = new CircleBarView(activity, attrs);
        TextView text = new TextView(activity);
        float[] angle = new float[1];
        bar.setMaxNum(100);
        bar.setTextView(text);
        bar.setOnAnimationListener(new CircleBarView.AnimationListener() {
            @Override
            public void onProgressDraw(Paint paint, float time, float progress, float max) {
                // At the end time is 1, so 1 * 180 * 50 / 100 gives 90 degrees.
                angle[0] = time * 180 * progress / max;
            }

            @Override
            public String formatProgressText(float time, float progress, float max) {
                // At the end this gives round(1 * 50) + "/" + round(100), that is 50/100.
                return Math.round(time * progress) + "/" + Math.round(max);
            }
        });
        activity.setContentView(bar);
        // Lets work posted by setContentView run before the animation starts.
        shadowOf(Looper.getMainLooper()).idle();

        bar.animateProgress(50, 1000);
        Canvas canvas = new Canvas(Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888));
        bar.draw(canvas); // first frame starts the animation
        // Advancing the main looper by the full 1000 ms duration brings the animation to its last
        // frame; the second draw then reports it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        bar.draw(canvas);

        assertEquals("50/100", text.getText().toString());
        assertEquals(90f, angle[0], 0.01f);
    }
}
