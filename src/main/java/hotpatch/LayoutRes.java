package hotpatch;

import com.velrator.goods.R;

/**
 * Layouts of the hot-patch test screen.
 */
public final class LayoutRes {
    public static final int biz_activity_tinker_debug = R.layout.biz_activity_tinker_debug;
}
