/*
 * Stand-in for the native-module loader (not served by any registry): it loads each named .so
 * through the system loader. No .so is packaged here, so under Robolectric load() throws
 * UnsatisfiedLinkError and the callers' fallbacks run.
 */
package nativeloader;

import android.content.Context;

public class ModuleLoader {

    private final String[] mLibNames;

    /** The module name only groups the libraries; each library is loaded by its own name. */
    public ModuleLoader(String module, String... libNames) {
        mLibNames = libNames;
    }

    public void load(Context context) {
        for (String lib : mLibNames) {
            System.loadLibrary(lib);
        }
    }
}
