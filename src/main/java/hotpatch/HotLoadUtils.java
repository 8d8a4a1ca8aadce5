package hotpatch;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import androidx.annotation.Keep;
import androidx.annotation.Nullable;

import com.google.gson.Gson;
import com.solvilix.base.android.AppContext;
import com.tencent.tinker.lib.tinker.TinkerInstaller;

import logging.Logger;

/**
 * The hot-load helpers around the patch library: the patch being installed, loading and cleaning
 * patches, and telling the app and the server how an install ended.
 */
public final class HotLoadUtils {

    private static final String TAG = "HotLoad";
    private static final String PREFS = "hotload";
    private static final String KEY_PATCH_INFO = "patch_info";
    private static final String KEY_INSTALLED_PATCH = "installed_patch";

    /** Sent when an install has ended; extras "success" and "patch_id". */
    public static final String ACTION_INSTALL_RESULT = ".hotload.INSTALL_RESULT";

    private HotLoadUtils() {
    }

    /** The patch the server offered: app, flavor, patch id and app version it was built for. */
    @Keep
    public static class PatchInfo {
        public String app;
        public String flavor;
        public String id;
        public String version;
    }

    public static void log(String message) {
        Logger.info(TAG, message);
    }

    /** The application of the last call that named one; getPatchInfo falls back to it. */
    private static volatile Context sAppContext;

    private static SharedPreferences prefs(Context context) {
        sAppContext = context.getApplicationContext();
        return sAppContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** Remembers the patch about to be installed, for the result service. */
    public static void setPatchInfo(Context context, PatchInfo info) {
        prefs(context).edit().putString(KEY_PATCH_INFO, new Gson().toJson(info)).apply();
    }

    @Nullable
    public static PatchInfo getPatchInfo() {
        Context context = sAppContext != null ? sAppContext : AppContext.getContext();
        String json = prefs(context).getString(KEY_PATCH_INFO, null);
        return json == null ? null : new Gson().fromJson(json, PatchInfo.class);
    }

    /** Hands a patch file (a file path or file:// uri) to the patch library. */
    public static void loadPatch(Context context, Uri uri) {
        String path = uri.getPath();
        log("load patch: " + path);
        TinkerInstaller.onReceiveUpgradePatch(context, path);
    }

    public static void cleanPatch(Context context) {
        log("clean patch");
        TinkerInstaller.cleanPatch(context);
        prefs(context).edit().remove(KEY_PATCH_INFO).remove(KEY_INSTALLED_PATCH).apply();
    }

    /** The id of the patch installed and not yet applied by a restart, or null. */
    @Nullable
    public static String getInstalledPatch(Context context) {
        return prefs(context).getString(KEY_INSTALLED_PATCH, null);
    }

    public static void clearInstalledPatch(Context context) {
        prefs(context).edit().remove(KEY_INSTALLED_PATCH).apply();
    }

    public static String getDebugInfo(Context context) {
        PatchInfo info = getPatchInfo();
        StringBuilder sb = new StringBuilder();
        sb.append("tinker loaded: ").append(TinkerInstaller.isTinkerLoaded(context)).append('\n');
        sb.append("patch dir: ").append(TinkerInstaller.getPatchDirectory(context)).append('\n');
        sb.append("installed patch: ").append(getInstalledPatch(context)).append('\n');
        if (info != null) {
            sb.append("patch: app=").append(info.app)
                    .append(" flavor=").append(info.flavor)
                    .append(" id=").append(info.id)
                    .append(" version=").append(info.version);
        } else {
            sb.append("patch: none");
        }
        return sb.toString();
    }

    /**
     * Records a successful install for the next start and broadcasts the outcome inside the app
     * (the host reports it to the server).
     */
    public static void notifyInstallResult(Context context, boolean success, @Nullable String patchId) {
        if (success && patchId != null) {
            prefs(context).edit().putString(KEY_INSTALLED_PATCH, patchId).apply();
        }
        context.sendBroadcast(new Intent(context.getPackageName() + ACTION_INSTALL_RESULT)
                .setPackage(context.getPackageName())
                .putExtra("success", success)
                .putExtra("patch_id", patchId));
    }
}
