package app.res;

/**
 * View ids, each the R.id field of the same name.
 */
public final class ViewIds {

    private ViewIds() {
    }

    public static final int biz_market_confirm_dialog = R.id.biz_market_confirm_dialog;
}
