package share;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import androidx.annotation.NonNull;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.UUID;

import app.scheduler.MainSchedulers;
import http.HttpClientProvider;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;
import rx.Observable;
import rx.Subscription;
import rx.functions.Action1;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

/**
 * Bitmap work for shares off the main thread: read a file, download with the app's HTTP client
 * (a data: URL is decoded in place), save into the cache folder "share" (PNG unless a format is
 * given; the name has no extension, the share adds the one it types), compress to JPEG bytes.
 * Callbacks run on the main thread; release drops the ones still pending.
 */
public class DefaultImageProcessor implements ImageProcessor {

    private final Context context;
    private final CompositeSubscription subscriptions = new CompositeSubscription();

    public DefaultImageProcessor(Context context) {
        this.context = context.getApplicationContext();
    }

    @Override
    public Bitmap loadBitmap(String filePath) {
        return BitmapFactory.decodeFile(filePath);
    }

    /**
     * The share sheet hands the page's image address here ("imgurl"): an http(s) or data: URL is
     * fetched as downloadBitmap does, anything else is read as a file.
     */
    @Override
    public void loadBitmapAsync(String filePath, BitmapLoadCallback callback) {
        run(Observable.fromCallable(() -> {
            if (filePath != null && filePath.matches("(?i)(https?|data):.*")) {
                return fetchBitmap(filePath);
            }
            Bitmap bitmap = loadBitmap(filePath);
            if (bitmap == null) throw new IOException("cannot read image " + filePath);
            return bitmap;
        }), callback::onBitmapReady, callback::onFailure);
    }

    @Override
    public void downloadBitmap(String url, BitmapDownloadCallback callback) {
        run(Observable.fromCallable(() -> fetchBitmap(url)), callback::onBitmapReady, callback::onFailure);
    }

    private Bitmap fetchBitmap(String url) throws IOException {
        if (url != null && url.regionMatches(true, 0, "data:", 0, 5) && url.indexOf(',') > 0) {
            byte[] bytes = Base64.decode(url.substring(url.indexOf(',') + 1), Base64.DEFAULT);
            Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            if (bitmap == null) throw new IOException("not an image: data URL");
            return bitmap;
        }
        Request request = new Request.Builder().url(url).build();
        try (Response response = HttpClientProvider.INSTANCE.getClient(context).newCall(request).execute()) {
            ResponseBody body = response.body();
            if (!response.isSuccessful() || body == null) {
                throw new IOException("HTTP " + response.code() + " for " + url);
            }
            Bitmap bitmap = BitmapFactory.decodeStream(body.byteStream());
            if (bitmap == null) throw new IOException("not an image: " + url);
            return bitmap;
        }
    }

    @Override
    public void saveBitmap(Bitmap bitmap, FileSaveCallback callback) {
        saveBitmapAs(bitmap, Bitmap.CompressFormat.PNG, callback);
    }

    @Override
    public void saveBitmapAs(Bitmap bitmap, Bitmap.CompressFormat format, FileSaveCallback callback) {
        run(Observable.fromCallable(() -> {
            File dir = new File(context.getCacheDir(), "share");
            if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("cannot create " + dir);
            File file = new File(dir, UUID.randomUUID().toString());
            try (OutputStream out = new FileOutputStream(file)) {
                if (!bitmap.compress(format, 100, out)) throw new IOException("cannot encode image");
            }
            return file.getAbsolutePath();
        }), callback::onSuccess, callback::onFailure);
    }

    @Override
    public void compress(@NonNull Bitmap bitmap, @NonNull int quality, @NonNull ByteArrayCallback callback) {
        run(Observable.fromCallable(() -> {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
            return out.toByteArray();
        }), callback::onBytesReady, callback::onFailure);
    }

    @Override
    public void release() {
        subscriptions.clear();
    }

    private <T> void run(Observable<T> work, Action1<T> onResult, Action1<Throwable> onError) {
        Subscription s = work.subscribeOn(Schedulers.io())
                .observeOn(MainSchedulers.get())
                .subscribe(onResult, onError);
        subscriptions.add(s);
    }
}
