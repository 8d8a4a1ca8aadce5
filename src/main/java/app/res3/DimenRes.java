package app.res3;

import com.velrator.goods.R;

/**
 * Dimension ids, each the R.dimen field of the same name.
 */
public final class DimenRes {

    private DimenRes() {
    }

    public static final int height100 = R.dimen.height100;
    public static final int height128 = R.dimen.height128;
    public static final int margin8 = R.dimen.margin8;
}
