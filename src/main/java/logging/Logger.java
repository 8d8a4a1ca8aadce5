/*
 * Each level method writes to logcat first, then appends a timestamped line to a shared in-memory
 * buffer. The buffer reaches app.log through an explicit flush, or through a background flush
 * queued once it holds 8192 chars. The buffer lock guards the buffer and the queued flag, while
 * FILE_LOCK serialises file writes so chunks land in order. The short-named and exception methods
 * only forward to these.
 */
package logging;

import android.content.Context;
import android.util.Log;

import com.solvilix.base.android.AppContext;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import logfile.LogFileService;

/**
 * The app's log: every line goes to logcat, and is buffered for the file "app.log" in the log
 * folder (LogFileService.getLogDir), written out by flush or once the buffer is full.
 */
public final class Logger {

    private static final String DEFAULT_TAG = "Solvilix";
    /**
     * Measured in chars of the buffer, so 8192 chars; crossing it queues one background flush, not
     * one per line.
     */
    private static final int BUFFER_LIMIT = 8 * 1024;
    private static final StringBuilder buffer = new StringBuilder();
    private static final Object FILE_LOCK = new Object();
    /**
     * Set under the buffer lock when a flush is queued and cleared by write, so lines added while
     * the flush thread is pending start no more threads.
     */
    private static boolean flushQueued;

    public static void debug(String tag, String msg) {
        // String.valueOf turns a null message into "null", since Log rejects a null message.
        Log.d(tag, String.valueOf(msg));
        append('D', tag, msg, null);
    }

    public static void d(String tag, String msg) {
        debug(tag, msg);
    }

    public static void d(String msg) {
        debug(DEFAULT_TAG, msg);
    }

    public static void info(String tag, String msg) {
        Log.i(tag, String.valueOf(msg));
        append('I', tag, msg, null);
    }

    public static void warn(String tag, String msg) {
        Log.w(tag, String.valueOf(msg));
        append('W', tag, msg, null);
    }

    public static void error(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
        append('E', tag, msg, null);
    }

    public static void error(String tag, Throwable t) {
        Log.e(tag, String.valueOf(t), t);
        append('E', tag, String.valueOf(t), t);
    }

    public static void error(String tag, String msg, Throwable t) {
        Log.e(tag, String.valueOf(msg), t);
        append('E', tag, msg, t);
    }

    public static void e(String tag, String msg, Throwable t) {
        error(tag, msg, t);
    }

    public static void exception(String tag, Throwable t) {
        error(tag, t);
    }

    public static void exception(String tag, String msg, Throwable t) {
        error(tag, msg, t);
    }

    public static void logError(String tag, Throwable t) {
        error(tag, t);
    }

    /**
     * Writes the buffered lines to the log file: at once when sync, else on a thread of its own.
     */
    public static void flush(boolean sync) {
        if (sync) {
            write();
        } else {
            new Thread(Logger::write, "logger-flush").start();
        }
    }

    private static void append(char level, String tag, String msg, Throwable t) {
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date());
        synchronized (buffer) {
            buffer.append(time).append(' ').append(level).append('/').append(tag).append(": ").append(msg).append('\n');
            if (t != null) {
                buffer.append(Log.getStackTraceString(t)).append('\n');
            }
            if (buffer.length() >= BUFFER_LIMIT && !flushQueued) {
                flushQueued = true;
                flush(false);
            }
        }
    }

    /** Lines stay buffered until the app's context is there to find the log folder. */
    private static void write() {
        synchronized (FILE_LOCK) {
            Context context = AppContext.getContext();
            String lines;
            synchronized (buffer) {
                // The flag is cleared even when nothing is written, so the next line past the
                // limit can queue a flush again.
                flushQueued = false;
                if (context == null || buffer.length() == 0) {
                    return;
                }
                lines = buffer.toString();
                // The buffer is emptied under its lock and the file written outside it, so logging
                // threads wait only for the copy, not for the disk.
                buffer.setLength(0);
            }
            File dir = LogFileService.getLogDir(context);
            dir.mkdirs();
            // Opens app.log in append mode and writes UTF-8, so earlier lines are kept.
            try (Writer out = new OutputStreamWriter(new FileOutputStream(new File(dir, "app.log"), true),
                    StandardCharsets.UTF_8)) {
                out.write(lines);
            } catch (IOException e) {
                Log.w(DEFAULT_TAG, "log file not written", e);
            }
        }
    }
}
