/*
 * Loads a native library and exposes native calls over it. init hands the single name "bays5" to
 * an Initializer, by default a ModuleLoader labelled "bays4", and callers may pass their own
 * loader instead. decodeStream checks its range in Java before the native call.
 */
package com.solvilix.bays4;

import android.content.Context;

import nativeloader.ModuleLoader;

import java.io.InputStream;

public class Bays4Handler {
    public interface Initializer {
        void initialize(Context context, String... libNames);
    }

    private static class DefaultInitializer implements Initializer {
        @Override
        public void initialize(Context context, String... libNames) {
            new ModuleLoader("bays4", libNames).load(context);
        }
    }

    public static void init(Context context) {
        init(context, new DefaultInitializer());
    }

    public static void init(Context context, Initializer initializer) {
        initializer.initialize(context, "bays5");
    }

    public static InputStream decodeStream(char[] c, int index, int count) {
        // A null array yields null rather than an exception.
        if (c == null) {
            return null;
        }
        int end = index + count;
        // end < 0 catches int overflow: index 1 with count Integer.MAX_VALUE wraps end to a
        // negative value, so this throws instead of reaching native code.
        if (index < 0 || end > c.length || end < 0) {
            throw new IndexOutOfBoundsException(
                    "decodeStream index out of range");
        }
        return nativeDecodeStream(c, index, count);
    }

    public static native String convert(String str);

    public static native String handle(String str);

    private static native InputStream nativeDecodeStream(char[] data,
                                                         int index, int count);
}
