/*
 * Re-exposes the CircleBarView styleable from the imported R class so other packages can read the
 * view's XML attributes through one place.
 */
package app.res3;

import com.velrator.goods.R;

/**
 * Styleable ids, each the R.styleable field of the same name.
 */
public final class StyleableIds {

    private StyleableIds() {
    }

    /**
     * The attribute set to pass when obtaining styled attributes; each int constant below is an
     * index into the TypedArray that returns, not a resource id.
     */
    public static final int[] CircleBarView = R.styleable.CircleBarView;
    public static final int CircleBarView_bar_width = R.styleable.CircleBarView_bar_width;
    public static final int CircleBarView_bg_color = R.styleable.CircleBarView_bg_color;
    public static final int CircleBarView_progress_color = R.styleable.CircleBarView_progress_color;
    public static final int CircleBarView_progress_end_color = R.styleable.CircleBarView_progress_end_color;
    public static final int CircleBarView_progress_start_color = R.styleable.CircleBarView_progress_start_color;
    public static final int CircleBarView_start_angle = R.styleable.CircleBarView_start_angle;
    public static final int CircleBarView_sweep_angle = R.styleable.CircleBarView_sweep_angle;
}
