/*
 * Describes a failed resource load by error code and description, as passed to
 * PageLoadListener.onReceivedError.
 */
package app.webview.api;

public interface WebResourceError {

    CharSequence getDescription();

    int getErrorCode();
}
