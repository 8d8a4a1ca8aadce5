/*
 * Builds a zip of the log folder tree in the cache dir. zipLogs wraps the work in an Observable,
 * and zip first flushes Logger synchronously so buffered lines reach app.log. addFiles then walks
 * the folders recursively, storing each file under its path relative to the log folder.
 */
package logfile;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import logging.Logger;
import rx.Observable;

/**
 * Packs the app's log files (the "log" folder of its files dir, sub-folders included) into one
 * zip in the cache dir, ready to upload, with what Logger still buffered written out first.
 */
public class LogFileService {

    public static File getLogDir(Context context) {
        return new File(context.getFilesDir(), "log");
    }

    public Observable<File> zipLogs(Context context) {
        // No scheduler is set, so the zip runs on the subscribing thread; the millisecond
        // timestamp in the name gives each call its own file.
        return Observable.fromCallable(() -> zip(getLogDir(context),
                new File(context.getCacheDir(), "logs-" + System.currentTimeMillis() + ".zip")));
    }

    private static File zip(File logDir, File zipFile) throws IOException {
        Logger.flush(true);
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zipFile))) {
            addFiles(out, logDir, "");
        }
        return zipFile;
    }

    private static void addFiles(ZipOutputStream out, File dir, String prefix) throws IOException {
        File[] files = dir.listFiles();
        // A missing or unreadable folder lists as null and adds nothing, so a missing log folder
        // yields a valid zip with no entries.
        if (files == null) {
            return;
        }
        byte[] buffer = new byte[8192];
        for (File file : files) {
            if (file.isDirectory()) {
                addFiles(out, file, prefix + file.getName() + "/");
                continue;
            }
            out.putNextEntry(new ZipEntry(prefix + file.getName()));
            try (InputStream in = new FileInputStream(file)) {
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
            }
            out.closeEntry();
        }
    }
}
