/*
 * Draws a circular progress arc: a background stroke over the full configured sweep, with a
 * progress stroke over part of it on top, both starting at the same angle. Colors, angles and
 * stroke width come from styled XML attributes read once in the constructor. animateProgress
 * records the old and new values and starts ProgressAnimation. On each frame, its
 * applyTransformation interpolates the drawn angle, notifies the optional listener and text view,
 * and posts a redraw. onMeasure forces a square size, fits the arc bounds inside it and gives the
 * progress paint either a sweep gradient or a solid color.
 */
package com.solvilix.biz.web.cview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.TextView;

import app.res3.StyleableIds;

public class CircleBarView extends View {

    private Paint progressPaint;
    private Paint bgPaint;

    private int progressColor;
    private int bgColor;

    private float startAngle;
    private float sweepAngle;
    private float progressNum;
    /**
     * Value the running animation starts from; animateProgress sets it to the previous target.
     */
    private float previousProgressNum;
    private float maxNum;
    /**
     * Angle the progress arc actually draws; only ProgressAnimation and reset change it.
     */
    private float progressSweepAngle;

    private RectF arcBounds;

    private AnimationListener animationListener;

    private float barWidth;
    private int defaultSize;

    private ProgressAnimation animation;

    private TextView textView;

    private int progressStartColor;
    private int progressEndColor;


    public CircleBarView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        initAttributes(context, attributeSet);
    }

    private void initAttributes(Context context, AttributeSet attrs) {
        TypedArray a = context.obtainStyledAttributes(attrs, StyleableIds.CircleBarView);
        progressColor = a.getColor(StyleableIds.CircleBarView_progress_color, 0xff00ff00);
        // Both gradient colors default to opaque white, which as an int is -1. onMeasure treats -1
        // in either one as unset and falls back to the solid progressColor instead of a gradient.
        progressStartColor = a.getColor(StyleableIds.CircleBarView_progress_start_color, 0xffffffff);
        progressEndColor = a.getColor(StyleableIds.CircleBarView_progress_end_color, 0xffffffff);
        bgColor = a.getColor(StyleableIds.CircleBarView_bg_color, 0xff888888);
        startAngle = a.getFloat(StyleableIds.CircleBarView_start_angle, 0f);
        sweepAngle = a.getFloat(StyleableIds.CircleBarView_sweep_angle, 360f);
        barWidth = a.getDimension(StyleableIds.CircleBarView_bar_width, 10f);
        a.recycle();

        progressNum = 0;
        previousProgressNum = 0;
        maxNum = 100;

        defaultSize = 100;

        arcBounds = new RectF();

        progressPaint = new Paint();
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setAntiAlias(true);
        progressPaint.setStrokeWidth(barWidth);
        progressPaint.setStrokeCap(Paint.Cap.ROUND);

        bgPaint = new Paint();
        bgPaint.setStyle(Paint.Style.STROKE);
        bgPaint.setColor(bgColor);
        bgPaint.setAntiAlias(true);
        bgPaint.setStrokeWidth(barWidth);
        bgPaint.setStrokeCap(Paint.Cap.ROUND);

        animation = new ProgressAnimation();
    }

    /**
     * EXACTLY takes the offered size, AT_MOST takes the smaller of that size and the default, and
     * UNSPECIFIED takes the default. For example, AT_MOST 300 with default 100 gives 100.
     */
    private int measureDimension(int defaultSize, int measureSpec) {
        int result;
        int mode = MeasureSpec.getMode(measureSpec);
        int size = MeasureSpec.getSize(measureSpec);
        if (mode == MeasureSpec.EXACTLY) {
            result = size;
        } else if (mode == MeasureSpec.AT_MOST) {
            result = Math.min(defaultSize, size);
        } else {
            result = defaultSize;
        }
        return result;
    }

    public void reset() {
        progressNum = 0;
        previousProgressNum = 0;
        progressSweepAngle = 0;
        invalidate();
    }

    /**
     * The animation runs from the last requested target, not from the angle currently drawn. The
     * one shared ProgressAnimation is restarted with the new duration.
     */
    public void animateProgress(float progressNum, int duration) {
        previousProgressNum = this.progressNum;
        this.progressNum = progressNum;
        animation.setDuration(duration);
        startAnimation(animation);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The background arc spans the whole sweepAngle. The progress arc, drawn second, covers
        // the first progressSweepAngle degrees of it.
        canvas.drawArc(arcBounds, startAngle, sweepAngle, false, bgPaint);
        canvas.drawArc(arcBounds, startAngle, progressSweepAngle, false, progressPaint);
    }

    @SuppressLint("DrawAllocation")
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = measureDimension(defaultSize, widthMeasureSpec);
        int height = measureDimension(defaultSize, heightMeasureSpec);
        int size = Math.min(width, height);
        setMeasuredDimension(size, size);
        // Insetting by half the stroke width keeps the stroke inside the view: size 100 with
        // barWidth 10 gives bounds 5,5 to 95,95. If the view is narrower than two stroke widths,
        // the previous bounds stay, and they are empty at first.
        if (size >= barWidth * 2) {
            arcBounds.set(barWidth / 2, barWidth / 2, size - barWidth / 2, size - barWidth / 2);
        }
        // A shader set by an earlier measure pass is kept, so the gradient is built only once and
        // stays centered on the first measured size.
        if (progressPaint.getShader() != null) {
            return;
        }
        if (progressStartColor != -1 && progressEndColor != -1) {
            // Start, end, start makes the sweep gradient return to its first color, so the seam
            // has no hard edge.
            Shader gradient = new SweepGradient(size / 2, size / 2, new int[]{progressStartColor, progressEndColor, progressStartColor}, null);
            progressPaint.setShader(gradient);
        } else {
            progressPaint.setColor(progressColor);
        }

    }

    public void setMaxNum(float maxNum) {
        this.maxNum = maxNum;
    }

    public void setOnAnimationListener(AnimationListener listener) {
        this.animationListener = listener;
    }

    public void setTextView(TextView tv) {
        this.textView = tv;
    }

    public interface AnimationListener {

        //for apply dynamic color on different animation state
        void onProgressDraw(Paint progressPaint, float interpolatedTime, float progressNum, float maxNum);

        // for format custom progress text
        String formatProgressText(float interpolatedTime, float progressNum, float maxNum);
    }

    public class ProgressAnimation extends Animation {
        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            super.applyTransformation(interpolatedTime, t);
            Log.d("anim", "interpolatedTime = " + interpolatedTime);
            // Interpolates linearly from the previous value to the new one, scaled to the sweep.
            // With sweepAngle 360, previous 20, new 70 and maxNum 100, the angle is 72° at time 0,
            // 162° at 0.5 and 252° at 1.
            progressSweepAngle = interpolatedTime * sweepAngle * (progressNum - previousProgressNum) / maxNum
                    + (sweepAngle * previousProgressNum / maxNum);
            Log.d("anim", "progressSweepAngle = " + progressSweepAngle);
            Log.d("anim", "progressNum = " + progressNum);
            Log.d("anim", "maxNum = " + maxNum);
            Log.d("anim", "sweepAngle = " + sweepAngle);

            // formatProgressText is called only when a text view is attached. onProgressDraw runs
            // on every frame while a listener is set and may change the paint before the redraw
            // posted below.
            if (animationListener != null) {
                if (textView != null) {
                    String text = animationListener.formatProgressText(interpolatedTime, progressNum, maxNum);
                    textView.setText(text);
                }
                animationListener.onProgressDraw(progressPaint, interpolatedTime, progressNum, maxNum);
            }

            postInvalidate();
        }
    }
}
