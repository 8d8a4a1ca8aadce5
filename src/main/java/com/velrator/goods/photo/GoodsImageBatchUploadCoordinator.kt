/*
 * Decodes, normalizes and uploads a list of image URIs in batches, reporting each item and a final
 * summary to a listener. For each index handed out by the batcher, the image is decoded with
 * power-of-two downsampling, rotated or mirrored per its EXIF orientation, capped at 2500 px on
 * its longest side and compressed into a temporary cache file. Each file is then uploaded with a
 * fetched media token and deleted afterwards. Results return on the main scheduler to
 * onItemFinished, which either reports the batch summary or starts the next batch. cancel stops
 * the batcher and unsubscribes every in-flight upload.
 */
package com.velrator.goods.photo

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.net.Uri
import androidx.exifinterface.media.ExifInterface
import com.solvilix.biz.common.model.MediaToken
import com.solvilix.biz.common.utils.AliYunClientUtil
import api.LogFileProvider
import rx.Observable
import rx.schedulers.Schedulers
import rx.subscriptions.CompositeSubscription
import app.scheduler.MainSchedulers
import java.io.File
import java.io.FileOutputStream
import java.util.UUID
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

class GoodsImageBatchUploadCoordinator(
    context: Context,
    private val requestId: String,
    private val uris: List<Uri>,
    private val listener: UploadListener,
    batchSize: Int = 3
) {
    companion object

    /** 批次上传完成后的摘要。 */
    data class Summary(val total: Int, val successCount: Int, val failedCount: Int)
    /** 单张照片上传成功后回传给业务层的结果。 */
    data class UploadedImage(val originalUrl: String, val mimeType: String, val width: Int, val height: Int)

    /**
     * The temporary file belongs to the upload pipeline for that item, which deletes it when the
     * upload terminates or is unsubscribed.
     */
    private data class PreparedImage(val file: File, val mimeType: String, val width: Int, val height: Int)

    /** 批量上传状态和单张结果回调。 */
    interface UploadListener {
        fun onItemFailed(requestId: String, index: Int, message: String)
        fun onItemSucceeded(requestId: String, index: Int, image: UploadedImage)
        fun onBatchFinished(requestId: String, summary: Summary)
    }

    private val appContext = context.applicationContext
    /**
     * The shown code uses it to get the next indices to start and to record each item's outcome;
     * submitResult returns whether the result was accepted and, once the run is complete, a
     * summary.
     */
    private val batchState = GoodsImageBatcher(uris.size, batchSize)
    /**
     * cancel unsubscribes this composite, and an unsubscribed CompositeSubscription in RxJava 1
     * immediately unsubscribes anything added to it later.
     */
    private val subscriptions = CompositeSubscription()

    /** 开始批量上传。 */
    fun start() {
        startPendingItems()
    }

    /** 取消批量上传并退订所有进行中的上传。 */
    fun cancel() {
        batchState.cancel()
        subscriptions.unsubscribe()
    }

    private fun startPendingItems() {
        // Called from start and again after each accepted result that did not finish the run, so
        // new items begin as earlier ones complete.
        batchState.nextBatch().forEach(::startItem)
    }

    private fun startItem(index: Int) {
        val uri = uris[index]
        // Decoding, compressing and uploading run on the io scheduler, while results are delivered
        // on the main scheduler so batch state and listener calls stay on one thread.
        val subscription = createUploadObservable(uri)
            .subscribeOn(Schedulers.io())
            .observeOn(MainSchedulers.get())
            .subscribe(
                { image -> onItemFinished(index, image, null) },
                { error -> onItemFinished(index, null, error) }
            )
        subscriptions.add(subscription)
    }

    private fun createUploadObservable(uri: Uri): Observable<UploadedImage> {
        // defer postpones image preparation until subscription, so it runs on the io thread
        // instead of in startItem.
        return Observable.defer {
            // Any failure while decoding or compressing becomes an item error carrying the
            // processing-failed message.
            val preparedResult = runCatching { prepareImage(uri) }
            if (preparedResult.isFailure) {
                return@defer Observable.error<UploadedImage>(GoodsImageBatchItemError("图片处理失败，请重试"))
            }
        val prepared = preparedResult.getOrThrow()
        val extension = if (prepared.mimeType == "image/png") "png" else "jpg"
        // If building the token request throws synchronously, the delete callbacks below are never
        // attached, so the getOrElse branch deletes the file itself.
        runCatching {
            LogFileProvider.getInstance(appContext).fetchMediaToken("goods_media_image", extension)
                .flatMap { token: MediaToken ->
                    runCatching {
                        // The upload call blocks, and any exception it throws is turned into an
                        // upload error.
                        AliYunClientUtil.uploadFile(appContext, token, prepared.file.absolutePath)
                        val originalUrl = ImageUrlBuilder.buildBaydnUrl(token.bucketName, token.key)
                        Observable.just(UploadedImage(originalUrl, prepared.mimeType, prepared.width, prepared.height))
                    }.getOrElse {
                        Observable.error<UploadedImage>(GoodsImageBatchItemError("照片上传失败，请检查网络后重试"))
                    }
                }
                .onErrorResumeNext {
                    Observable.error<UploadedImage>(GoodsImageBatchItemError("照片上传失败，请检查网络后重试"))
                }
                .doAfterTerminate { prepared.file.delete() }
                .doOnUnsubscribe { prepared.file.delete() }
        }.getOrElse {
            prepared.file.delete()
            Observable.error<UploadedImage>(GoodsImageBatchItemError("照片上传失败，请检查网络后重试"))
        }
        }
    }

    /**
     * The bitmap is recycled in every case. The output file is removed on any failure, including
     * compress returning false, which makes check throw.
     */
    private fun prepareImage(uri: Uri): PreparedImage {
        val bitmap = decodeScaledBitmap(uri)
        var outputFile: File? = null
        try {
        // Bitmaps with alpha are kept lossless as PNG; all others are written as JPEG at quality
        // 80.
        val hasTransparency = bitmap.hasAlpha()
        val mimeType = if (hasTransparency) "image/png" else "image/jpeg"
        val extension = if (hasTransparency) "png" else "jpg"
        val directory = File(appContext.cacheDir, "goods-images").apply { mkdirs() }
        // A random name keeps items that are prepared at the same time from writing to the same
        // file.
        outputFile = File(directory, "batch-${UUID.randomUUID()}.$extension")
        FileOutputStream(outputFile).use { stream ->
            check(
                bitmap.compress(
                    if (hasTransparency) Bitmap.CompressFormat.PNG else Bitmap.CompressFormat.JPEG,
                    if (hasTransparency) 100 else 80,
                    stream
                )
            )
        }
        return PreparedImage(outputFile, mimeType, bitmap.width, bitmap.height)
        } catch (error: Throwable) {
            outputFile?.delete()
            throw error
        } finally {
            bitmap.recycle()
        }
    }

    private fun decodeScaledBitmap(uri: Uri): Bitmap {
        // The URI is opened three times: once for EXIF orientation, once for bounds and once for
        // the actual decode. If no stream can be opened here, the orientation defaults to normal.
        val orientation = appContext.contentResolver.openInputStream(uri)?.use { input ->
            ExifInterface(input).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)
        } ?: ExifInterface.ORIENTATION_NORMAL
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        appContext.contentResolver.openInputStream(uri)?.use { input ->
            BitmapFactory.decodeStream(input, null, bounds)
        }
        require(bounds.outWidth > 0 && bounds.outHeight > 0) { "无法读取图片" }
        var sampleSize = 1
        // Worked example: for a 10000 px longest side, 10000/2 and 10000/4 are both at least 2500,
        // but 10000/8 is not, so sampleSize ends at 4 and the image decodes at about 2500 px.
        while (max(bounds.outWidth, bounds.outHeight) / (sampleSize * 2) >= 2500) {
            sampleSize *= 2
        }
        val sampledBitmap = appContext.contentResolver.openInputStream(uri)?.use { input ->
            BitmapFactory.decodeStream(
                input,
                null,
                BitmapFactory.Options().apply {
                    inSampleSize = sampleSize
                    inPreferredConfig = Bitmap.Config.ARGB_8888
                }
            )
        } ?: error("无法读取图片")
        val orientedBitmap = applyExifOrientation(sampledBitmap, orientation)
        // Worked example: a 3000x2250 bitmap gives scale 2500/3000 ≈ 0.833 and becomes 2500x1875;
        // smaller images are returned unscaled.
        val scale = min(1f, 2500f / max(orientedBitmap.width, orientedBitmap.height))
        if (scale >= 1f) return orientedBitmap
        val scaledBitmap = try {
            Bitmap.createScaledBitmap(
                orientedBitmap,
                (orientedBitmap.width * scale).roundToInt().coerceAtLeast(1),
                (orientedBitmap.height * scale).roundToInt().coerceAtLeast(1),
                true
            )
        } catch (error: Throwable) {
            orientedBitmap.recycle()
            throw error
        }
        // createScaledBitmap may return the same instance, and recycling it then would free the
        // bitmap being returned.
        if (scaledBitmap !== orientedBitmap) {
            orientedBitmap.recycle()
        }
        return scaledBitmap
    }

    /**
     * Consumes the input bitmap: it is recycled when a new transformed bitmap replaces it or when
     * the transform fails.
     */
    private fun applyExifOrientation(bitmap: Bitmap, orientation: Int): Bitmap {
        if (orientation == ExifInterface.ORIENTATION_NORMAL ||
            orientation == ExifInterface.ORIENTATION_UNDEFINED
        ) {
            return bitmap
        }

        val matrix = Matrix()
        when (orientation) {
            ExifInterface.ORIENTATION_ROTATE_90 -> matrix.setRotate(90f)
            ExifInterface.ORIENTATION_ROTATE_180 -> matrix.setRotate(180f)
            ExifInterface.ORIENTATION_ROTATE_270 -> matrix.setRotate(-90f)
            ExifInterface.ORIENTATION_FLIP_HORIZONTAL -> matrix.setScale(-1f, 1f)
            ExifInterface.ORIENTATION_FLIP_VERTICAL -> matrix.setScale(1f, -1f)
            // Transpose and transverse are rotations of 90 and -90 degrees followed by a
            // horizontal mirror.
            ExifInterface.ORIENTATION_TRANSPOSE -> {
                matrix.setRotate(90f)
                matrix.postScale(-1f, 1f)
            }
            ExifInterface.ORIENTATION_TRANSVERSE -> {
                matrix.setRotate(-90f)
                matrix.postScale(-1f, 1f)
            }
            else -> return bitmap
        }

        return try {
            Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
                .also { oriented ->
                    if (oriented !== bitmap) {
                        bitmap.recycle()
                    }
                }
        } catch (error: Throwable) {
            bitmap.recycle()
            throw error
        }
    }

    /**
     * Results the batcher does not accept produce no listener call. Errors that are not
     * GoodsImageBatchItemError fall back to the default network message.
     */
    private fun onItemFinished(index: Int, image: UploadedImage?, error: Throwable?) {
        val result = batchState.submitResult(index, image != null)
        if (!result.accepted) return
        if (image != null) {
            listener.onItemSucceeded(requestId, index, image)
        } else {
            listener.onItemFailed(requestId, index, (error as? GoodsImageBatchItemError)?.userMessage ?: "照片上传失败，请检查网络后重试")
        }
        result.summary?.let { summary ->
            listener.onBatchFinished(requestId, Summary(summary.total, summary.successCount, summary.failedCount))
        } ?: startPendingItems()
    }
}
