package permission;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.TextUtils;

import androidx.annotation.Nullable;

import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Asks for runtime permissions the way app stores require: first a dialog telling the user what
 * each permission is for, and only when the user agrees the system request.
 */
public class PermissionHelper {

    /**
     * Makes the system request, e.g. through ActivityCompat.requestPermissions.
     */
    public interface Requester {
        void request(String[] permissions, int requestCode);
    }

    private static final int NO_REQUEST = -1;

    private final Activity mActivity;
    @Nullable
    private AlertDialog mDialog;
    private int mRequestedCode = NO_REQUEST;

    public PermissionHelper(Activity activity) {
        mActivity = activity;
    }

    /**
     * Shows what the permissions are for. OK hands them to the requester, cancel calls onDenied.
     * Returns false, showing nothing, when there is no text to show or the activity is going away;
     * the caller then asks by itself.
     */
    public boolean requestPermissions(final int requestCode, final String[] permissions,
                                      Map<String, String> tips, final Requester requester,
                                      @Nullable final Runnable onDenied) {
        Set<String> lines = new LinkedHashSet<>();
        for (String permission : permissions) {
            String tip = tips.get(permission);
            if (!TextUtils.isEmpty(tip)) lines.add(tip);
        }
        if (lines.isEmpty() || mActivity.isFinishing() || mActivity.isDestroyed()) {
            return false;
        }
        cancel();
        final AlertDialog dialog = new AlertDialog.Builder(mActivity)
                .setMessage(TextUtils.join("\n", lines))
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        mDialog = null;
                        mRequestedCode = requestCode;
                        requester.request(permissions, requestCode);
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        mDialog = null;
                        if (onDenied != null) onDenied.run();
                    }
                })
                .create();
        mDialog = dialog;
        dialog.show();
        return true;
    }

    /**
     * True while the explanation is on screen.
     */
    public boolean isRequesting() {
        return mDialog != null && mDialog.isShowing();
    }

    /**
     * The system answered a request. Returns whether it is the one this helper made.
     */
    public boolean onPermissionsResult(int requestCode) {
        if (mRequestedCode == NO_REQUEST || mRequestedCode != requestCode) return false;
        mRequestedCode = NO_REQUEST;
        return true;
    }

    /**
     * Closes the explanation without answering and forgets the request made.
     */
    public void cancel() {
        AlertDialog dialog = mDialog;
        mDialog = null;
        mRequestedCode = NO_REQUEST;
        if (dialog != null && dialog.isShowing()) dialog.dismiss();
    }

    /**
     * The page is gone: nothing of this helper stays on screen.
     */
    public void release() {
        cancel();
    }
}
