package logging;

import android.content.Context;

/**
 * Writes out the app's buffered logs at once (the debug panel's flush button).
 */
public final class LogFlusher {

    private static final LogFlusher INSTANCE = new LogFlusher();

    private LogFlusher() {
    }

    public static LogFlusher get(Context context) {
        return INSTANCE;
    }

    public void flush() {
        Logger.flush(true);
    }
}
