package res;

import com.velrator.goods.R;

/**
 * View ids, each the R.id field of the same name.
 */
public final class Ids {

    private Ids() {
    }

    public static final int layout_advert_container = R.id.layout_advert_container;
}
