/*
 * Wraps a View and an empty ViewCallback marker interface; getCallback always returns null.
 */
package app.debug;

import android.view.View;

public class ViewHolder {
    private View view;

    public interface ViewCallback {
    }

    public ViewCallback getCallback() {
        return null;
    }

    public View getView() {
        return view;
    }
}
