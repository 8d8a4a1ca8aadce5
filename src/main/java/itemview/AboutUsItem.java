package itemview;

import android.view.View;

/**
 * One row of the "about us" page.
 */
public interface AboutUsItem {

    View getView();
}
