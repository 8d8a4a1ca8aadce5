package logging;

/**
 * Records an error event of a flow (tag) under a fixed code, in the log.
 */
public final class ErrorLogger {

    private ErrorLogger() {
    }

    public static void log(String tag, String code) {
        Logger.error(tag, code);
    }

    public static void report(String tag, String message) {
        Logger.error(tag, message);
    }
}
