/*
 * Contract for anything that exposes a single View through getView.
 */
package timezone.contract;

import android.view.View;

public interface ViewProvider {
    public View getView();
}
