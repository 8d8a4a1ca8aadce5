/*
 * Downloads a URL's bytes into a file under the cache's pdf folder and reports start, success or
 * failure through one shared DownloadCallback. download names the file with fileNameFor, tells the
 * callback it started on the caller's thread, then queues fetch on a single worker thread, so
 * downloads run one after another in the order asked. The outcome is posted to the main looper,
 * where the callback field is read again, so a callback swapped or cleared in between decides who
 * hears it.
 */
package com.solvilix.biz.web.handler.pdf;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import androidx.annotation.Nullable;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import http.HttpClientProvider;
import logging.Logger;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Fetches a PDF into the app's cache (cache/pdf/&lt;file name&gt;) for the preview screen. One
 * download at a time per URL; the callback set last hears the outcome, on the main thread.
 */
public final class PdfDownloader {

    public interface DownloadCallback {
        void onDownloadSuccess(String url, File file);

        void onDownloadStarted(String url);

        void onDownloadFailed(String url, Throwable t);

        Activity getHostActivity();
    }

    private static final String TAG = "PdfDownloader";
    private static PdfDownloader instance;

    private final Context context;
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    @Nullable
    private DownloadCallback callback;

    private PdfDownloader(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized PdfDownloader getInstance(Context context) {
        if (instance == null) {
            instance = new PdfDownloader(context);
        }
        return instance;
    }

    /**
     * Replaces the listener for every download, including ones already queued or running; null
     * silences them.
     */
    public void setCallback(@Nullable DownloadCallback callback) {
        this.callback = callback;
    }

    /**
     * @param fileName name to save under; empty takes the last segment of the URL
     */
    public void download(final String url, @Nullable String fileName) {
        final File file = new File(new File(context.getCacheDir(), "pdf"), fileNameFor(url, fileName));
        DownloadCallback cb = callback;
        if (cb != null) {
            cb.onDownloadStarted(url);
        }
        executor.execute(() -> {
            try {
                fetch(url, file);
                mainHandler.post(() -> {
                    DownloadCallback c = callback;
                    if (c != null) {
                        c.onDownloadSuccess(url, file);
                    }
                });
            } catch (Throwable t) {
                Logger.error(TAG, "download failed: " + url, t);
                // The partly written file is removed so a failed download leaves nothing behind to
                // open.
                file.delete();
                mainHandler.post(() -> {
                    DownloadCallback c = callback;
                    if (c != null) {
                        c.onDownloadFailed(url, t);
                    }
                });
            }
        });
    }

    private void fetch(String url, File file) throws IOException {
        File dir = file.getParentFile();
        // Makes cache/pdf on first use; failing to create it reaches the callback as a failed
        // download.
        if (!dir.exists() && !dir.mkdirs()) {
            throw new IOException("cannot create " + dir);
        }
        Request request = new Request.Builder().url(url).get().build();
        try (Response response = HttpClientProvider.INSTANCE.getClient(context).newCall(request).execute()) {
            ResponseBody body = response.body();
            // A non-2xx status or a missing body becomes an IOException carrying the status code,
            // so it ends in onDownloadFailed.
            if (!response.isSuccessful() || body == null) {
                throw new IOException("HTTP " + response.code() + " for " + url);
            }
            // FileOutputStream truncates, so downloading the same URL and name again overwrites
            // the earlier copy; bytes are copied through an 8 KB buffer.
            try (InputStream in = body.byteStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
            }
        }
    }

    /**
     * With an empty fileName, a URL ending in files/Report.PDF gives "Report.PDF" (the suffix
     * check ignores case, so nothing is added), one ending in doc?id=3 gives "doc.pdf", and a URL
     * with no path uses its hashCode, such as "-12345.pdf". Slashes become underscores so the name
     * stays one file inside cache/pdf.
     */
    private static String fileNameFor(String url, @Nullable String fileName) {
        String name = fileName;
        if (TextUtils.isEmpty(name)) {
            String path = android.net.Uri.parse(url).getLastPathSegment();
            name = TextUtils.isEmpty(path) ? String.valueOf(url.hashCode()) : path;
        }
        name = name.replace('/', '_');
        return name.toLowerCase(java.util.Locale.ROOT).endsWith(".pdf") ? name : name + ".pdf";
    }
}
