package host;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.text.TextUtils;

import com.solvilix.biz.hotload.api.HotLoadClient;
import com.solvilix.biz.hotload.host.HotLoadApplicationDelegate;
import com.solvilix.biz.hotload.service.HotLoadResultService;
import com.solvilix.biz.hotload.spec.ClientSpec;
import com.tencent.tinker.lib.tinker.TinkerInstaller;

import java.io.File;

import hotpatch.HotLoadUtils;
import rx.Observable;
import rx.schedulers.Schedulers;
import startup.Initializer;

/**
 * Sets up the hot-patch library for every process, and once privacy is accepted asks the server
 * whether a patch exists for this app version: a new one is downloaded and handed to the library.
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
    }

    @Override
    public void initWhenPrivacyAccepted(Context context) {
        checkPatch(context).subscribeOn(Schedulers.io()).subscribe(
                file -> HotLoadUtils.log("patch downloaded: " + file),
                error -> HotLoadUtils.log("patch check failed: " + error));
    }

    Observable<File> checkPatch(Context context) {
        final Context appContext = context.getApplicationContext();
        final ClientSpec spec = new ClientSpec();
        spec.app = appContext.getPackageName();
        spec.flavor = flavor;
        try {
            PackageInfo info = appContext.getPackageManager().getPackageInfo(spec.app, 0);
            spec.version = info.versionName;
            spec.versionCode = info.versionCode;
        } catch (Exception e) {
            spec.version = "";
        }
        HotLoadUtils.PatchInfo current = HotLoadUtils.getPatchInfo();
        spec.patchId = current == null ? null : current.id;
        final HotLoadClient client = HotLoadClient.getInstance(appContext);
        return client.upload(spec).flatMap(result -> {
            // No patch, or the one this install already has.
            if (result == null || TextUtils.isEmpty(result.url) || TextUtils.equals(result.id, spec.patchId)) {
                return Observable.empty();
            }
            HotLoadUtils.PatchInfo patch = new HotLoadUtils.PatchInfo();
            patch.app = spec.app;
            patch.flavor = spec.flavor;
            patch.id = result.id;
            patch.version = spec.version;
            return client.download(Uri.parse(result.url), new File(appContext.getCacheDir(), "hotload"))
                    .doOnNext(file -> {
                        HotLoadUtils.setPatchInfo(appContext, patch);
                        HotLoadUtils.loadPatch(appContext, Uri.fromFile(file));
                    });
        });
    }
}
