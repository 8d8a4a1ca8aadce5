package app.res3;

import com.velrator.goods.R;

/**
 * Style ids, each the R.style field of the same name.
 */
public final class StyleRes {

    private StyleRes() {
    }

    public static final int SolvilixBiz_BottomDialogStyle = R.style.SolvilixBiz_BottomDialogStyle;
}
