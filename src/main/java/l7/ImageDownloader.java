/*
 * Holds one OkHttpClient in a lazily made singleton and wraps each fetch in an Observable that
 * runs the blocking call on the io scheduler, once per subscription.
 */
package l7;

import android.content.Context;

import java.io.IOException;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;
import rx.Observable;
import rx.schedulers.Schedulers;

/**
 * Downloads an image URL on the io scheduler; a non-2xx answer is an error.
 */
public class ImageDownloader {

    private static volatile ImageDownloader sInstance;

    private final OkHttpClient client = new OkHttpClient();

    /**
     * Double-checked locking on the volatile field builds the instance once; the context is not
     * used.
     */
    public static ImageDownloader getInstance(Context context) {
        if (sInstance == null) {
            synchronized (ImageDownloader.class) {
                if (sInstance == null) {
                    sInstance = new ImageDownloader();
                }
            }
        }
        return sInstance;
    }

    public Observable<ResponseBody> load(final String url) {
        return Observable.fromCallable(() -> {
            Response response = client.newCall(new Request.Builder().url(url).build()).execute();
            // A failed answer's response is closed before the throw; on success the subscriber
            // owns the body and must close it.
            if (!response.isSuccessful()) {
                response.close();
                throw new IOException("HTTP " + response.code() + " for " + url);
            }
            return response.body();
        }).subscribeOn(Schedulers.io());
    }
}
