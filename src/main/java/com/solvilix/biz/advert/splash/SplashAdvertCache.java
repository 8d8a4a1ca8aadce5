/*
 * Keeps one splash advert per id on disk as an image file and a JSON data file in a shared
 * advert_splash directory, and starts the Rx chain that refreshes them. fetchTodaySplash hands off
 * to FetchAdvertSplashFunc, then to CompareRemoteSplashFunc, fetchRemoteImage, SaveSplashImageFunc
 * and BuildCachedSplashFunc. getCachedSplash reads back what saveAdvertToFile wrote. Ids come from
 * getTodayAdvertId, so each calendar day has its own pair of files.
 */
package com.solvilix.biz.advert.splash;

import android.content.Context;

import androidx.annotation.NonNull;

import com.solvilix.base.http.FileLock;
import com.solvilix.base.http.Model;
import com.solvilix.biz.advert.splash.model.AdvertSplash;
import com.solvilix.biz.advert.splash.model.CachedAdvertSplash;
import com.solvilix.biz.common.utils.StorageUtils;

import logging.Logger;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

import l7.ImageDownloader;

import okio.BufferedSink;
import okio.BufferedSource;
import okio.Okio;

import rx.Observable;

import util.io.FileUtils;

public class SplashAdvertCache {

    private static SimpleDateFormat ISO_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
    /**
     * SimpleDateFormat is not thread safe, so getTodayAdvertId locks on this instance.
     */
    private static SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd");

    static File getAdvertImageFile(Context context, String advertId) {
        // The image, data and temp files all share this directory, so the temp file is renamed
        // within the same place.
        String dir = StorageUtils.getDirByContextAndName(context, 8, "advert_splash");
        return new File(dir, "advert_img_"+advertId);
    }

    private static File getAdvertDataFile(Context context, String advertId) {
        String dir = StorageUtils.getDirByContextAndName(context, 8, "advert_splash");
        return new File(dir, "advert_data_"+advertId);
    }

    private static File getTmpFile(Context context) {
        String dir = StorageUtils.getDirByContextAndName(context, 8, "advert_splash");
        return new File(dir, FileLock.getTmpFileName());
    }

    /**
     * Today's advert id: one splash per day, its files named by the date.
     */
    public static String getTodayAdvertId() {
        synchronized (DATE_FORMAT) {
            // Formats as yyyy-MM-dd in the device's default time zone, so the id changes at local
            // midnight.
            return DATE_FORMAT.format(new Date());
        }
    }

    /**
     * The advert saved for this id, or null when its data or image is not on disk.
     */
    public static CachedAdvertSplash getCachedSplash(Context context, String advertId) {
        File image = getAdvertImageFile(context, advertId);
        String json = FileUtils.readText(getAdvertDataFile(context, advertId).getAbsolutePath());
        // Both files must exist; data without an image, or an image without data, gives null.
        if (json == null || !image.isFile()) {
            return null;
        }
        AdvertSplash advertSplash = Model.fromJson(json, AdvertSplash.class);
        // If parsing the JSON gives null, the result is null too.
        return advertSplash == null ? null : new CachedAdvertSplash(advertSplash, image.getAbsolutePath());
    }

    static void logInfo(String s) {
        Logger.info("AdvertSplash", s);
    }

    private static void logError(String s) {
        Logger.error("AdvertSplash", s);
    }

    static Observable<CachedAdvertSplash> fetchRemoteImage(Context context, @NonNull AdvertSplash advertSplash, String advertId) {
        return ImageDownloader.getInstance(context).load(advertSplash.coverUrl)
                .flatMap(new SaveSplashImageFunc(context, advertId, advertSplash));
    }

    public static Observable<CachedAdvertSplash> fetchTodaySplash(Context context, CachedAdvertSplash cachedAdvertSplash, String advertId, int timeoutMillis) {
        return Observable.just(cachedAdvertSplash)
                .flatMap(new FetchAdvertSplashFunc(context, advertId, timeoutMillis));
    }

    static boolean saveAdvertToFile(Context context, String advertId, AdvertSplash advertSplash, InputStream inputStream) {
        File advertImageFile = getAdvertImageFile(context, advertId);
        // The image is written to a temp file and then renamed, so the final name never holds a
        // half-written image.
        File tmpFile = getTmpFile(context);

        boolean result = true;

        BufferedSink sink = null;
        BufferedSource source = null;
        try {
            source = Okio.buffer(Okio.source(inputStream));
            sink = Okio.buffer(Okio.sink(tmpFile));
            sink.writeAll(source);
            // Closed before the rename so that every byte is flushed; the quiet closes below cover
            // the error path.
            sink.close();
            FileLock.rename(tmpFile, advertImageFile);
        } catch (IOException e) {
            logError("saveAdvertImageToFile error "+e.getMessage());
            e.printStackTrace();
            result = false;
        } finally {
            // Removes any temp file left over when writing or renaming failed.
            tmpFile.delete();
            FileUtils.closeQuietly(sink);
            FileUtils.closeQuietly(source);
        }

        // The data file is written even when the image save failed; that case still returns false
        // through result.
        if (!FileUtils.writeStringToFile(getAdvertDataFile(context, advertId).getAbsolutePath(), Model.toJson(advertSplash))) {
            logError("saveAdvertDataToFile error.");
            return false;
        }

        return result;
    }
}
