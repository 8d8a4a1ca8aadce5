package extras;

import android.view.View;
import android.widget.LinearLayout;

import java.util.List;

/**
 * Adds the app's own views to the debug panel.
 */
public interface ExtraViewProvider {

    List<View> createViews(LinearLayout panel);
}
