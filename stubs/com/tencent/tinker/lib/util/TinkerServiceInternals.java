/*
 * Stand-in for the Tinker hot-patch library (com.tencent.tinker): the stand-in runs no separate
 * patch process, so there is none to stop.
 */
package com.tencent.tinker.lib.util;

import android.content.Context;

public final class TinkerServiceInternals {

    private TinkerServiceInternals() {
    }

    public static void killTinkerPatchServiceProcess(Context context) {
    }
}
