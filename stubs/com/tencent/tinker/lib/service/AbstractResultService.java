/*
 * Stand-in for the Tinker hot-patch library (com.tencent.tinker): the service the library starts
 * with a patch outcome; the app's subclass handles it in onPatchResult.
 */
package com.tencent.tinker.lib.service;

import android.app.IntentService;
import android.content.Intent;

public abstract class AbstractResultService extends IntentService {

    static final String EXTRA_RESULT = "tinker_patch_result";

    public AbstractResultService() {
        super("TinkerResultService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        PatchResult result = intent == null ? null : (PatchResult) intent.getSerializableExtra(EXTRA_RESULT);
        onPatchResult(result);
    }

    public abstract void onPatchResult(PatchResult result);
}
