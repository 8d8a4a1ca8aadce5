/*
 * Declares bitmap loading, downloading, saving, compressing and release operations. Each
 * asynchronous operation reports through its own callback interface with a success method and
 * onFailure(Throwable).
 */
package share;

import android.graphics.Bitmap;

import androidx.annotation.NonNull;

public interface ImageProcessor {

    interface BitmapLoadCallback {

        void onBitmapReady(Bitmap bitmap);

        void onFailure(Throwable e);

    }

    interface BitmapDownloadCallback {

        void onBitmapReady(Bitmap bitmap);

        void onFailure(Throwable e);

    }

    /**
     * compress reports through ByteArrayCallback; the other three callbacks serve loadBitmapAsync,
     * downloadBitmap and both save methods.
     */
    interface ByteArrayCallback {

        void onBytesReady(byte[] bytes);

        void onFailure(Throwable e);

    }

    interface FileSaveCallback {

        /**
         * Receives the saved file's path as a String.
         */
        void onSuccess(String filePath);

        void onFailure(Throwable e);

    }

    /**
     * 同步读取文件
     */
    Bitmap loadBitmap(String filePath);

    /**
     * 异步读取文件
     */
    void loadBitmapAsync(String filePath, BitmapLoadCallback callback);

    /**
     * 异步下载文件
     */
    void downloadBitmap(String url, BitmapDownloadCallback callback);

    /**
     * 保存 bitmap
     */
    void saveBitmap(Bitmap bitmap, FileSaveCallback callback);

    /**
     * 根据指定的格式保存
     */
    void saveBitmapAs(Bitmap bitmap, Bitmap.CompressFormat format, FileSaveCallback callback);

    /**
     * @param bitmap  保存 bitmap
     * @param quality 质量
     */
    void compress(@NonNull Bitmap bitmap, @NonNull int quality, @NonNull ByteArrayCallback callback);

    void release();

}
