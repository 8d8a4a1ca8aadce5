/*
 * Maps the hot-patch screen's names to the app module's view ids, so its code reads them from one
 * place.
 */
package hotpatch;

import com.velrator.goods.R;

/**
 * View ids of the hot-patch test screen.
 */
public final class IdRes {
    public static final int input = R.id.input;
    public static final int load_patch = R.id.load_patch;
    public static final int clean_patch = R.id.clean_patch;
    public static final int kill_self = R.id.kill_self;
    public static final int show_info = R.id.show_info;
}
