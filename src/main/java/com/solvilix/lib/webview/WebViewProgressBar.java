/*
 * Draws a 5-pixel-high bar along the top of the view whose length is the progress percentage of
 * the view's width.
 */
package com.solvilix.lib.webview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class WebViewProgressBar extends View {

    private Paint paint;
    /**
     * Percentage read by onDraw; starting at 1 means a newly shown bar already covers 1% of the
     * width.
     */
    private int progress = 1;

    public WebViewProgressBar(Context context) {
        this(context, null);
    }

    public WebViewProgressBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public WebViewProgressBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPaint(context);
    }

    private void initPaint(Context context) {
        paint = new Paint(Paint.DITHER_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(5f);
        paint.setAntiAlias(true);
        paint.setDither(true);
        paint.setColor(context.getResources().getColor(R.color.color_209e85));
    }

    public int getProgress() {
        return progress;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Multiplying before dividing keeps integer precision: width 1080 at progress 45 gives
        // 1080 * 45 / 100 = 486 pixels, whereas 45 / 100 alone would be 0.
        canvas.drawRect(0, 0, getWidth() * progress / 100, 5, paint);
    }

    /**
     * The setter ObjectAnimator finds by name; invalidate schedules onDraw so the new length
     * appears.
     */
    public void setProgress(int progress) {
        this.progress = progress;
        invalidate();
    }
}
