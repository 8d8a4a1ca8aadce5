package ioutils;

import java.io.Closeable;
import java.io.IOException;

/**
 * Closes streams where a failure to close has nothing left to undo.
 */
public final class CloseUtils {

    private CloseUtils() {
    }

    public static void closeQuietly(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (IOException ignored) {
        }
    }
}
