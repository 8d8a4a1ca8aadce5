/*
 * Starts WebViewSnapshotActivity to capture a URL at a given size, delay and offset, then reports
 * the outcome to a SnapshotCallback. startSnapshot calls onStart and launches with the stored
 * request code. The host must forward its onActivityResult here, where other request codes are
 * ignored. A result code other than 200 calls onFailed; otherwise the file path from the result
 * extra is passed on as a File. setListener must run before either method, since both call the
 * listener.
 */
package app.snapshot;

import android.app.Activity;
import android.content.Intent;

import androidx.fragment.app.Fragment;

import com.solvilix.biz.web.snapshot.WebViewSnapshotActivity;

import java.io.File;

public class WebViewSnapshotLauncher {

    public interface SnapshotCallback {
        void onSnapshotSaved(File snapshotFile);

        void onStart();

        void onFailed();
    }

    private Fragment fragment;
    private SnapshotCallback listener;
    private Activity activity;
    private int requestCode;

    public WebViewSnapshotLauncher(Activity activity, int requestCode) {
        this.activity = activity;
        this.requestCode = requestCode;
    }

    public void startSnapshot(String url, int delay, int w, int h, int offset) {
        listener.onStart();
        if (fragment != null) {
            Intent intent = WebViewSnapshotActivity.createIntent(fragment.getContext(), url, delay, w, h, offset);
            fragment.startActivityForResult(intent, requestCode);
        } else {
            Intent intent = WebViewSnapshotActivity.createIntent(activity, url, delay, w, h, offset);
            activity.startActivityForResult(intent, requestCode);
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != this.requestCode) {
            return;
        }

        if (resultCode != 200) {
            listener.onFailed();
            return;
        }

        // On success the returned Intent must carry this extra; a missing path would reach the
        // File constructor as null.
        String filePath = data.getStringExtra("RESULT_INTENT_SUCCESS_FILE_PATH");
        listener.onSnapshotSaved(new File(filePath));
    }

    public void setListener(SnapshotCallback listener) {
        this.listener = listener;
    }
}
