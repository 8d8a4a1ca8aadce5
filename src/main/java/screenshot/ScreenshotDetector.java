/*
 * Keeps one process-wide detector that listens to the external image store only while at least one
 * observer is registered. The first register adds the content observer and the last successful
 * unregister removes it. Each change the store reports is checked with a query of its name and
 * folder, and a match is passed to a copy of the observer list.
 */
package screenshot;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;

import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import logging.Logger;

/**
 * Watches the image store while observers are registered: a new image whose name or folder says
 * "screenshot" (the name the system screenshot tool gives) is reported to every observer.
 */
public final class ScreenshotDetector {

    private static final String TAG = "ScreenshotDetector";
    private static ScreenshotDetector instance;

    private final Context context;
    private final List<ScreenshotObserver> observers = new ArrayList<>();
    /**
     * The handler uses the main looper, so onChange and its media-store query run on the main
     * thread.
     */
    private final ContentObserver contentObserver = new ContentObserver(new Handler(Looper.getMainLooper())) {
        @Override
        public void onChange(boolean selfChange, @Nullable Uri uri) {
            if (uri != null && isScreenshot(uri)) {
                // Iterating a copy lets an observer unregister itself, or others, from inside
                // onScreenshot.
                for (ScreenshotObserver observer : new ArrayList<>(observers)) {
                    observer.onScreenshot(uri);
                }
            }
        }
    };

    private ScreenshotDetector(Context context) {
        // The application context is kept, so the singleton does not hold on to the activity that
        // first asked for it.
        this.context = context.getApplicationContext();
    }

    public static synchronized ScreenshotDetector getInstance(Context context) {
        if (instance == null) {
            instance = new ScreenshotDetector(context);
        }
        return instance;
    }

    public void register(ScreenshotObserver observer) {
        // A duplicate register returns early, so one unregister always removes the observer.
        if (observers.contains(observer)) {
            return;
        }
        observers.add(observer);
        if (observers.size() == 1) {
            context.getContentResolver().registerContentObserver(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI, true, contentObserver);
        }
    }

    public void unregister(ScreenshotObserver observer) {
        if (observers.remove(observer) && observers.isEmpty()) {
            context.getContentResolver().unregisterContentObserver(contentObserver);
        }
    }

    private boolean isScreenshot(Uri uri) {
        String[] columns = {MediaStore.Images.Media.DISPLAY_NAME, MediaStore.Images.Media.RELATIVE_PATH};
        try (Cursor cursor = context.getContentResolver().query(uri, columns, null, null, null)) {
            if (cursor == null || !cursor.moveToFirst()) {
                return false;
            }
            // The name and folder are joined into one text. For example, "Screenshot_1.png" with
            // "Pictures/Screenshots/" gives "Screenshot_1.png/Pictures/Screenshots/", which
            // matches. A null column becomes the text "null".
            String name = cursor.getString(0) + "/" + cursor.getString(1);
            return name.toLowerCase(Locale.ROOT).contains("screenshot");
        } catch (RuntimeException e) {
            Logger.error(TAG, e);
            return false;
        }
    }
}
