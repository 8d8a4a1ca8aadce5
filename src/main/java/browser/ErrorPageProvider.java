package browser;

import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;

/**
 * Supplies the view BayWebView lays over a page whose main frame failed to load, and its retry
 * state.
 */
public interface ErrorPageProvider {

    View createView(ViewGroup parent);

    /**
     * True when a retry shows its own retrying state (and BayWebView times it out).
     */
    boolean canRetry();

    void showRetrying(View errorPage);

    void bind(View errorPage, @Nullable String failingUrl, Runnable refreshAction);

    void reset(View errorPage);
}
