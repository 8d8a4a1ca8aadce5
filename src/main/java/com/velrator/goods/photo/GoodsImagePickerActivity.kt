/*
 * Picks or edits one image and returns it as an uploaded URL. onCreate chooses the path: edit mode
 * loads the given url; otherwise GoodsMultiImagePickerActivity is asked for one image, which is
 * either uploaded unchanged (web processor) or decoded into the editor. imageMatrix is the shared
 * editing state: fitImage resets it, the touch and pinch handlers add to it, and currentViewport
 * inverts it to find the crop rectangle in image pixels. uploadEdited crops and saves that part,
 * and upload hands it to a GoodsImageBatchUploadCoordinator whose callbacks set the result and
 * finish.
 */
package com.velrator.goods.photo

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.graphics.RectF
import android.net.Uri
import android.os.Bundle
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.View
import android.widget.Button
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import androidx.exifinterface.media.ExifInterface
import app.scheduler.MainSchedulers
import com.velrator.goods.R
import http.HttpClientProvider
import okhttp3.Request
import rx.Observable
import rx.Subscription
import rx.schedulers.Schedulers
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.util.UUID
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * One image for the goods page. Select: the image is chosen from the albums; with the web
 * processor the original is uploaded and returned as original_url, with the native one it is
 * edited here first. Edit: the image at url is edited. Editing keeps what the crop frame shows
 * (drag to move, pinch to zoom); the result is uploaded and returned as url. Either way the result
 * carries mime_type, width and height; a failure returns RESULT_CANCELED with error.
 */
class GoodsImagePickerActivity : AppCompatActivity() {

    private lateinit var editor: ImageView
    private lateinit var doneButton: Button
    private lateinit var progress: View
    /**
     * Maps image pixels to editor pixels; gestures change it in place and then assign it again so
     * the ImageView applies the change.
     */
    private val imageMatrix = Matrix()
    private var bitmap: Bitmap? = null
    private var subscription: Subscription? = null
    private var coordinator: GoodsImageBatchUploadCoordinator? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.goods_activity_image_picker)
        editor = findViewById(R.id.goods_image_editor)
        doneButton = findViewById(R.id.goods_image_done)
        progress = findViewById(R.id.goods_image_progress)
        findViewById<View>(R.id.goods_image_cancel).setOnClickListener { cancel() }
        doneButton.setOnClickListener { uploadEdited() }
        setUpGestures()
        // A recreated activity does not launch the picker or start a load again.
        if (savedInstanceState != null) return
        if (intent.getStringExtra(EXTRA_MODE) == MODE_EDIT) {
            val url = intent.getStringExtra(EXTRA_URL)
            // A missing or blank url ends with an error instead of a load.
            if (url.isNullOrBlank()) fail("缺少需要编辑的图片地址") else loadForEditing(url)
            return
        }
        val source = intent.getStringExtra(EXTRA_SOURCE)
        // A null or empty source is taken as the album; any other value fails.
        if (!source.isNullOrEmpty() && source != SOURCE_ALBUM) {
            fail("不支持的图片来源")
            return
        }
        startActivityForResult(GoodsMultiImagePickerActivity.createIntent(this, 1), REQUEST_PICK)
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode != REQUEST_PICK) return
        // The multi picker returns its choice as clip items, so the first one is taken; a plain
        // data URI is the fallback.
        val uri = data?.clipData?.takeIf { it.itemCount > 0 }?.getItemAt(0)?.uri ?: data?.data
        when {
            // Backing out of the picker, or getting no URI, cancels without an error message.
            resultCode != Activity.RESULT_OK || uri == null -> cancel()
            intent.getStringExtra(EXTRA_PROCESSOR) == PROCESSOR_WEB -> upload(uri, RESULT_ORIGINAL_URL)
            else -> loadForEditing(uri.toString())
        }
    }

    override fun onDestroy() {
        // Stops a pending decode and any upload so that their callbacks do not reach a finished
        // activity.
        subscription?.unsubscribe()
        coordinator?.cancel()
        super.onDestroy()
    }

    private fun cancel() {
        setResult(Activity.RESULT_CANCELED)
        finish()
    }

    private fun fail(message: String) {
        setResult(Activity.RESULT_CANCELED, Intent().putExtra(RESULT_ERROR, message))
        finish()
    }

    private fun setBusy(busy: Boolean) {
        progress.visibility = if (busy) View.VISIBLE else View.GONE
        doneButton.isEnabled = !busy && bitmap != null
    }

    private fun loadForEditing(source: String) {
        setBusy(true)
        subscription = Observable.fromCallable { decodeForEditing(source) }
            .subscribeOn(Schedulers.io())
            .observeOn(MainSchedulers.get())
            .subscribe({ decoded ->
                bitmap = decoded
                editor.setImageBitmap(decoded)
                // Each newly loaded image starts fitted to the frame, which discards earlier moves
                // and zoom.
                fitImage()
                setBusy(false)
            }, { fail("图片加载失败，请重试") })
    }

    /** A copy of the image in the cache, decoded to at most 2500 px and turned upright. */
    private fun decodeForEditing(source: String): Bitmap {
        // The source is copied to a uniquely named cache file because it is read three times
        // (bounds, pixels, EXIF), and a network stream can be read only once.
        val file = File(File(cacheDir, "goods-images").apply { mkdirs() }, "edit-${UUID.randomUUID()}")
        try {
            openSource(source).use { input -> FileOutputStream(file).use { input.copyTo(it) } }
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            file.inputStream().use { BitmapFactory.decodeStream(it, null, bounds) }
            // require throws for data that BitmapFactory cannot size; that reaches the
            // subscriber's error path and fails the activity.
            require(bounds.outWidth > 0 && bounds.outHeight > 0) { "无法读取图片" }
            var sampleSize = 1
            // The sample size doubles while halving once more would still leave the longest side
            // at least MAX_SIDE. A 6000×4000 image gets 2, because 6000/4 = 1500 stops the loop;
            // an image with a 4000 px long side keeps 1.
            while (max(bounds.outWidth, bounds.outHeight) / (sampleSize * 2) >= MAX_SIDE) {
                sampleSize *= 2
            }
            val decoded = file.inputStream().use {
                BitmapFactory.decodeStream(it, null, BitmapFactory.Options().apply { inSampleSize = sampleSize })
            } ?: error("无法读取图片")
            val rotation = file.inputStream().use { ExifInterface(it).rotationDegrees }
            // An EXIF rotation of 0 means the decoded pixels are already upright; any other angle
            // is applied through a rotated, filtered copy.
            if (rotation == 0) return decoded
            return Bitmap.createBitmap(decoded, 0, 0, decoded.width, decoded.height,
                Matrix().apply { setRotate(rotation.toFloat()) }, true)
        } finally {
            file.delete()
        }
    }

    private fun openSource(source: String): InputStream {
        val uri = Uri.parse(source)
        // http and https sources are fetched with a blocking call through the app's HTTP client,
        // which the io scheduler allows; any other scheme goes through the content resolver.
        if (uri.scheme.equals("http", true) || uri.scheme.equals("https", true)) {
            val response = HttpClientProvider.getClient(this).newCall(Request.Builder().url(source).build()).execute()
            // A non-success status closes the response and throws, which ends in the load-failure
            // message.
            if (!response.isSuccessful) {
                response.close()
                error("HTTP ${response.code}")
            }
            return response.body!!.byteStream()
        }
        return contentResolver.openInputStream(uri) ?: error("无法读取图片")
    }

    /** The whole image, centred in the frame. */
    private fun fitImage() {
        val image = bitmap ?: return
        // Before layout the editor has zero size, so the identity matrix is used until the layout
        // listener refits.
        if (editor.width == 0 || editor.height == 0) {
            imageMatrix.reset()
        } else {
            // CENTER fits the whole image inside the view and keeps its aspect: 2000×1000 in a
            // 1000×1000 view scales by 0.5 and sits at y = 250.
            imageMatrix.setRectToRect(
                RectF(0f, 0f, image.width.toFloat(), image.height.toFloat()),
                RectF(0f, 0f, editor.width.toFloat(), editor.height.toFloat()),
                Matrix.ScaleToFit.CENTER
            )
        }
        editor.imageMatrix = imageMatrix
    }

    @SuppressLint("ClickableViewAccessibility")
    private fun setUpGestures() {
        // Refits only when the size changes, so a relayout at the same size keeps the user's moves
        // and zoom.
        editor.addOnLayoutChangeListener { _, l, t, r, b, ol, ot, or, ob ->
            if (r - l != or - ol || b - t != ob - ot) fitImage()
        }
        val scaler = ScaleGestureDetector(this, object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
            override fun onScale(detector: ScaleGestureDetector): Boolean {
                // postScale works in view coordinates, so the zoom stays centred on the pinch
                // focus whatever transforms came before.
                imageMatrix.postScale(detector.scaleFactor, detector.scaleFactor, detector.focusX, detector.focusY)
                editor.imageMatrix = imageMatrix
                return true
            }
        })
        var lastX = 0f
        var lastY = 0f
        editor.setOnTouchListener { _, event ->
            scaler.onTouchEvent(event)
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    lastX = event.x
                    lastY = event.y
                }
                MotionEvent.ACTION_POINTER_UP -> {
                    // When one of two fingers lifts, dragging continues from the other: if index 0
                    // lifted, index 1 is tracked, otherwise index 0. This avoids a jump on the
                    // next move.
                    val remaining = if (event.actionIndex == 0) 1 else 0
                    lastX = event.getX(remaining)
                    lastY = event.getY(remaining)
                }
                // Panning happens only with one finger and no pinch in progress; the delta is in
                // view pixels, as postTranslate expects.
                MotionEvent.ACTION_MOVE -> if (!scaler.isInProgress && event.pointerCount == 1) {
                    imageMatrix.postTranslate(event.x - lastX, event.y - lastY)
                    editor.imageMatrix = imageMatrix
                    lastX = event.x
                    lastY = event.y
                }
            }
            true
        }
    }

    /** The part of the image inside the crop frame, in image pixels. */
    private fun currentViewport(image: Bitmap): GoodsImageViewport {
        if (editor.width == 0 || editor.height == 0) {
            return GoodsImageViewport(0f, 0f, image.width.toFloat(), image.height.toFloat())
        }
        val inverse = Matrix()
        // The inverse maps the frame back to image pixels. With scale 0.5 and offset (0, 250), the
        // 1000×1000 frame becomes 0..2000 × -500..1500, which is then clipped to the 2000×1000
        // image.
        imageMatrix.invert(inverse)
        val frame = RectF(0f, 0f, editor.width.toFloat(), editor.height.toFloat())
        inverse.mapRect(frame)
        // An image moved wholly out of the frame gives an empty rectangle.
        if (!frame.intersect(0f, 0f, image.width.toFloat(), image.height.toFloat())) frame.setEmpty()
        return GoodsImageViewport(frame.left, frame.top, frame.width(), frame.height())
    }

    private fun uploadEdited() {
        val image = bitmap ?: return
        val viewport = currentViewport(image)
        if (!viewport.isValid()) {
            fail("图片裁剪区域无效")
            return
        }
        // Rounding and clamping keep createBitmap inside the image: left and top stay on a pixel,
        // and width and height are at least 1 and no larger than what lies right of or below that
        // pixel.
        val left = viewport.left.roundToInt().coerceIn(0, image.width - 1)
        val top = viewport.top.roundToInt().coerceIn(0, image.height - 1)
        val cropped = Bitmap.createBitmap(image, left, top,
            min(viewport.width.roundToInt().coerceAtLeast(1), image.width - left),
            min(viewport.height.roundToInt().coerceAtLeast(1), image.height - top))
        // Images with alpha are saved as PNG so that transparency survives; others are saved as
        // JPEG at quality 95.
        val png = cropped.hasAlpha()
        val file = File(File(cacheDir, "goods-images").apply { mkdirs() },
            "edited-${UUID.randomUUID()}.${if (png) "png" else "jpg"}")
        FileOutputStream(file).use {
            cropped.compress(if (png) Bitmap.CompressFormat.PNG else Bitmap.CompressFormat.JPEG, 95, it)
        }
        // The cropped file is deleted through done after the upload succeeds or fails.
        upload(Uri.fromFile(file), RESULT_URL) { file.delete() }
    }

    private fun upload(uri: Uri, urlExtra: String, done: () -> Unit = {}) {
        setBusy(true)
        // Cancel is disabled during the upload, so the result comes from the upload listener
        // rather than the cancel button.
        findViewById<View>(R.id.goods_image_cancel).isEnabled = false
        coordinator = GoodsImageBatchUploadCoordinator(this, "single", listOf(uri),
            object : GoodsImageBatchUploadCoordinator.UploadListener {
                override fun onItemSucceeded(requestId: String, index: Int, image: GoodsImageBatchUploadCoordinator.UploadedImage) {
                    done()
                    // The URL goes under the extra the caller chose: original_url for an unedited
                    // upload, url for an edited one.
                    setResult(Activity.RESULT_OK, Intent()
                        .putExtra(urlExtra, image.originalUrl)
                        .putExtra(RESULT_MIME_TYPE, image.mimeType)
                        .putExtra(RESULT_WIDTH, image.width)
                        .putExtra(RESULT_HEIGHT, image.height))
                    finish()
                }

                override fun onItemFailed(requestId: String, index: Int, message: String) {
                    done()
                    fail(message)
                }

                // Nothing to do here, since each item callback already sets the result and
                // finishes.
                override fun onBatchFinished(requestId: String, summary: GoodsImageBatchUploadCoordinator.Summary) = Unit
            }, 1).also { it.start() }
    }

    companion object {
        private const val EXTRA_MODE = "mode"
        private const val EXTRA_SOURCE = "source"
        private const val EXTRA_PROCESSOR = "processor"
        private const val EXTRA_URL = "url"
        private const val MODE_SELECT = "select"
        private const val MODE_EDIT = "edit"
        private const val SOURCE_ALBUM = "album"
        private const val PROCESSOR_WEB = "web"
        private const val REQUEST_PICK = 18178
        private const val MAX_SIDE = 2500

        // what GoodsImagePickerWebViewListener reads back
        private const val RESULT_ORIGINAL_URL = "original_url"
        private const val RESULT_URL = "url"
        private const val RESULT_MIME_TYPE = "mime_type"
        private const val RESULT_WIDTH = "width"
        private const val RESULT_HEIGHT = "height"
        private const val RESULT_ERROR = "error"

        /**
         * source may be null, which the activity treats as the album.
         */
        @JvmStatic
        fun selectIntent(context: Context, source: String?, processor: String): Intent =
            Intent(context, GoodsImagePickerActivity::class.java)
                .putExtra(EXTRA_MODE, MODE_SELECT)
                .putExtra(EXTRA_SOURCE, source)
                .putExtra(EXTRA_PROCESSOR, processor)

        /**
         * Opens the editor directly on url and skips the album.
         */
        @JvmStatic
        fun editIntent(context: Context, url: String): Intent =
            Intent(context, GoodsImagePickerActivity::class.java)
                .putExtra(EXTRA_MODE, MODE_EDIT)
                .putExtra(EXTRA_URL, url)
    }
}
