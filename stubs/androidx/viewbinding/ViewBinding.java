package androidx.viewbinding;

import android.view.View;

/**
 * Stand-in for AndroidX's view-binding interface (androidx.databinding:viewbinding is not served here).
 */
public interface ViewBinding {

    View getRoot();
}
