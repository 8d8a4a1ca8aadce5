/*
 * Receives the patch outcome that Tinker delivers to its result service after a patch attempt,
 * then reports it and passes it on. A null result is treated as a failure with no patch id.
 * Otherwise handleResult stops the patch service process, deletes the raw patch file on success,
 * sends a tracking event when patch info is stored, and notifies HotLoadUtils.
 */
package com.solvilix.biz.hotload.service;

import androidx.annotation.RestrictTo;

import com.tencent.tinker.lib.service.DefaultTinkerResultService;
import com.tencent.tinker.lib.service.PatchResult;
import com.tencent.tinker.lib.util.TinkerServiceInternals;

import java.io.File;

import tracking.Event;
import tracking.EventTracker;

import hotpatch.HotLoadUtils;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public class HotLoadResultService extends DefaultTinkerResultService {

    private void handleResult(PatchResult result, HotLoadUtils.PatchInfo patch) {
        // Stopped first, since the result has already reached this service.
        TinkerServiceInternals.killTinkerPatchServiceProcess(this.getApplicationContext());
        if (result.isSuccess) {
            // The raw patch file is deleted only on success.
            deleteRawPatchFile(new File(result.rawPatchFilePath));
        }
        // Stays null when no patch info is stored; then no tracking event is sent and the
        // notification carries no id.
        String patchId = null;
        if (patch != null) {
            EventTracker.getInstance()
                    .event("arch-tinker_install_result")
                    .put("tinker_id", patch.id)
                    .put("is_success", result.isSuccess)
                    .send();
            patchId = patch.id;
        }
        HotLoadUtils.notifyInstallResult(this, result.isSuccess, patchId);
    }

    @Override
    public void onPatchResult(PatchResult result) {
        if (result == null) {
            HotLoadUtils.log("on patch result, result is null");
            HotLoadUtils.notifyInstallResult(this, false, null);
            return;
        }
        HotLoadUtils.PatchInfo patch = HotLoadUtils.getPatchInfo();
        handleResult(result, patch);
        HotLoadUtils.log("on patch result, success: " + result.isSuccess);
    }
}
