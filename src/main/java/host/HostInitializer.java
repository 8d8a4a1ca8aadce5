/*
 * init installs the patch library with its result service and registers the command receiver in
 * each process. Once privacy is accepted, and only in the main process, it registers a
 * non-exported receiver for the install-result broadcast and runs checkPatch on the io scheduler.
 * checkPatch sends this app's package, flavor, version and current patch id to the server. When
 * the answer names another patch with a url, it downloads the file into the cache, stores the
 * patch info and then hands the file to the library. Each install-result broadcast sends a server
 * log of the stored patch info with its success flag.
 */
package host;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.text.TextUtils;

import androidx.core.content.ContextCompat;

import com.solvilix.biz.hotload.api.HotLoadClient;
import com.solvilix.biz.hotload.host.HotLoadApplicationDelegate;
import com.solvilix.biz.hotload.service.HotLoadResultService;
import com.solvilix.biz.hotload.spec.ClientSpec;
import com.solvilix.kit.BayUtilMisc;
import com.tencent.tinker.lib.tinker.TinkerInstaller;

import java.io.File;

import app.runtime.AppRuntime;

import hotpatch.HotLoadUtils;
import rx.Observable;
import rx.schedulers.Schedulers;
import startup.Initializer;

/**
 * Sets up the hot-patch library and the app's command receiver for every process. Once privacy
 * is accepted it asks the server whether a patch exists for this app version (a new one is
 * downloaded and handed to the library) and reports each install result the library's result
 * service broadcasts.
 */
public class HostInitializer implements Initializer {

    private final HotLoadApplicationDelegate delegate;
    private final String flavor;

    public HostInitializer(HotLoadApplicationDelegate delegate, String flavor) {
        this.delegate = delegate;
        this.flavor = flavor;
    }

    @Override
    public void init(Context context) {
        TinkerInstaller.install(context, HotLoadResultService.class);
        // every process takes part in the app's cross-process commands (restart, logout, ...)
        AppRuntime.registerCommandReceiver(context);
    }

    @Override
    public void initWhenPrivacyAccepted(Context context) {
        final Context appContext = context.getApplicationContext();
        // The patch check and the result reports belong to the main process only.
        if (!TextUtils.equals(BayUtilMisc.getProcessName(appContext), appContext.getPackageName())) {
            return;
        }
        // The action is the package name plus the shared suffix, the same action
        // HotLoadUtils.notifyInstallResult sends to this package.
        IntentFilter filter = new IntentFilter(appContext.getPackageName() + HotLoadUtils.ACTION_INSTALL_RESULT);
        // No reference to the receiver is kept, so it stays registered while the process lives; a
        // missing success extra counts as a failure.
        ContextCompat.registerReceiver(appContext, new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                reportInstallResult(appContext, intent.getBooleanExtra("success", false));
            }
        }, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
        // The subscription is not kept; a download or server error only ends in a log line.
        checkPatch(context).subscribeOn(Schedulers.io()).subscribe(
                file -> HotLoadUtils.log("patch downloaded: " + file),
                error -> HotLoadUtils.log("patch check failed: " + error));
    }

    private static void reportInstallResult(Context context, boolean success) {
        HotLoadUtils.PatchInfo patch = HotLoadUtils.getPatchInfo();
        // Without stored patch info the result has no patch to belong to, so nothing is sent.
        if (patch == null) {
            return;
        }
        HotLoadClient.getInstance(context).log(patch, success)
                .subscribeOn(Schedulers.io())
                .subscribe(r -> HotLoadUtils.log("install result logged"),
                        e -> HotLoadUtils.log("log install result failed: " + e));
    }

    Observable<File> checkPatch(Context context) {
        final Context appContext = context.getApplicationContext();
        final ClientSpec spec = new ClientSpec();
        spec.app = appContext.getPackageName();
        spec.flavor = flavor;
        // If the package info cannot be read, version is sent empty and versionCode is left unset.
        try {
            PackageInfo info = appContext.getPackageManager().getPackageInfo(spec.app, 0);
            spec.version = info.versionName;
            spec.versionCode = info.versionCode;
        } catch (Exception e) {
            spec.version = "";
        }
        HotLoadUtils.PatchInfo current = HotLoadUtils.getPatchInfo();
        // The stored patch id goes to the server and is compared with its answer below; null means
        // no patch is stored.
        spec.patchId = current == null ? null : current.id;
        final HotLoadClient client = HotLoadClient.getInstance(appContext);
        return client.upload(spec).flatMap(result -> {
            // No patch, or the one this install already has.
            if (result == null || TextUtils.isEmpty(result.url) || TextUtils.equals(result.id, spec.patchId)) {
                // empty completes without emitting, so the subscriber's success log does not run.
                return Observable.empty();
            }
            // Built from the request's own app, flavor and version plus the server's id, so it
            // describes this install.
            HotLoadUtils.PatchInfo patch = new HotLoadUtils.PatchInfo();
            patch.app = spec.app;
            patch.flavor = spec.flavor;
            patch.id = result.id;
            patch.version = spec.version;
            // doOnNext stores the patch info before the library gets the file, so a later
            // install-result broadcast finds the matching patch in reportInstallResult.
            return client.download(Uri.parse(result.url), new File(appContext.getCacheDir(), "hotload"))
                    .doOnNext(file -> {
                        HotLoadUtils.setPatchInfo(appContext, patch);
                        HotLoadUtils.loadPatch(appContext, Uri.fromFile(file));
                    });
        });
    }
}
