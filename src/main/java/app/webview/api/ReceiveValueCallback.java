/*
 * Single-method callback that receives one value of type T, used by evaluateJavascript and
 * ValueCallbackAdapter.
 */
package app.webview.api;

public interface ReceiveValueCallback<T> {

    void onReceiveValue(T value);
}
