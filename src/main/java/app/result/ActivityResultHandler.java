package app.result;

import android.content.Intent;

/**
 * Callbacks an activity forwards to a handler, plus a listener and a release hook.
 */
public interface ActivityResultHandler {

    /**
     * Starts what the handler waits on (a sign-in screen); its outcome comes back through
     * onActivityResult.
     */
    void start();

    void onActivityResult(int requestCode, int resultCode, Intent data);

    void onResume();

    void setResultListener(ResultListener listener);

    void release();

    interface ResultListener {
    }
}
