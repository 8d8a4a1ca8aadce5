/*
 * Stand-in for the Tinker hot-patch library (com.tencent.tinker), a host library that records
 * and reports and loads nothing: a received patch file is checked and kept in the patch directory
 * (files/tinker), and the outcome goes to the result service named at install, as Tinker's patch
 * process would send it. No code or resources of a patch are ever loaded.
 */
package com.tencent.tinker.lib.tinker;

import android.content.Context;
import android.content.Intent;

import com.tencent.tinker.lib.service.AbstractResultService;
import com.tencent.tinker.lib.service.PatchResult;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class TinkerInstaller {

    private static Class<? extends AbstractResultService> sResultService;

    private TinkerInstaller() {
    }

    public static void install(Context context, Class<? extends AbstractResultService> resultService) {
        sResultService = resultService;
    }

    public static File getPatchDirectory(Context context) {
        return new File(context.getFilesDir(), "tinker");
    }

    /** Keeps a copy of the patch file; reports success when it could be read and kept. */
    public static void onReceiveUpgradePatch(Context context, String patchPath) {
        PatchResult result = new PatchResult();
        result.rawPatchFilePath = patchPath;
        File raw = patchPath == null ? null : new File(patchPath);
        if (raw != null && raw.isFile() && raw.length() > 0) {
            File dir = getPatchDirectory(context);
            dir.mkdirs();
            try (InputStream in = new FileInputStream(raw);
                 OutputStream out = new FileOutputStream(new File(dir, "patch.apk"))) {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
                result.isSuccess = true;
            } catch (IOException e) {
                result.isSuccess = false;
            }
        }
        if (sResultService != null) {
            context.startService(new Intent(context, sResultService).putExtra("tinker_patch_result", result));
        }
    }

    /** Removes every kept patch. */
    public static void cleanPatch(Context context) {
        File[] files = getPatchDirectory(context).listFiles();
        if (files != null) {
            for (File file : files) {
                file.delete();
            }
        }
    }

    /** The stand-in never loads a patch. */
    public static boolean isTinkerLoaded(Context context) {
        return false;
    }
}
