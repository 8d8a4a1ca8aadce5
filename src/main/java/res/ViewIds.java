package res;

import com.velrator.goods.R;

/**
 * View ids, each the R.id field of the same name.
 */
public final class ViewIds {

    private ViewIds() {
    }

    public static final int content_rv = R.id.content_rv;
    public static final int solvilix_webpage_share_button = R.id.solvilix_webpage_share_button;
    public static final int toolbar = R.id.toolbar;
}
