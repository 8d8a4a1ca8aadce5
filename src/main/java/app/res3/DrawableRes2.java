package app.res3;

import com.velrator.goods.R;

/**
 * Drawable ids of the account screens, each the R.drawable field of the same name.
 */
public final class DrawableRes2 {

    private DrawableRes2() {
    }

    public static final int biz_account_user_icon_bay_signup_delete = R.drawable.biz_account_user_icon_bay_signup_delete;
    public static final int biz_account_user_icon_checkbox = R.drawable.biz_account_user_icon_checkbox;
}
