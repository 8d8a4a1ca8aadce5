package com.solvilix.lib.anr.dumper;

import androidx.annotation.Nullable;

/**
 * Front of the native ANR dumper (libanrdumper: a SIGQUIT handler that writes the system trace).
 * When the library does not load, each call answers as if no native dumper were there: no
 * native error, and the own quit signal is not ignored.
 */
public final class AnrDumper {

    private static boolean loaded;

    private AnrDumper() {
    }

    public static synchronized boolean load() {
        if (!loaded) {
            try {
                System.loadLibrary("anrdumper");
                loaded = true;
            } catch (Throwable e) {
                loaded = false;
            }
        }
        return loaded;
    }

    public static boolean isLoaded() {
        return loaded;
    }

    @Nullable
    public static Throwable nativeGetAnrError(long time) {
        return loaded ? getAnrError(time) : null;
    }

    public static boolean nativeGetIgnoreMyQuitSig() {
        return loaded && getIgnoreMyQuitSig();
    }

    private static native Throwable getAnrError(long time);

    private static native boolean getIgnoreMyQuitSig();
}
