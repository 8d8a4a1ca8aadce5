/*
 * Stand-in for the Tinker hot-patch library (com.tencent.tinker): the default result service,
 * which can delete the raw patch file once it has been handled.
 */
package com.tencent.tinker.lib.service;

import java.io.File;

public class DefaultTinkerResultService extends AbstractResultService {

    @Override
    public void onPatchResult(PatchResult result) {
    }

    public void deleteRawPatchFile(File rawFile) {
        if (rawFile != null && rawFile.isFile()) {
            rawFile.delete();
        }
    }
}
