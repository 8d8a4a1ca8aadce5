package com.solvilix.core.apm.webview.blankchecker

import android.content.Context
import android.graphics.BitmapFactory
import java.io.File
import java.io.IOException
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Runs VerticalLineChecker over a folder of images (batchImages) and holds what that run needs:
 * the folder, file moves, and the per-file and summary results.
 */
object VerticalLineCheckerTestUtils {

    interface Callback {
        fun onFileProcessed(fileName: String)
        fun onComplete(report: Report)
    }

    data class FileResult(
        val fileName: String,
        val isBlank: Boolean,
        val durationMs: Long,
        val error: String?
    )

    data class Report(
        val totalFiles: Int,
        val blankCount: Int,
        val nonBlankCount: Int,
        val fails: Int,
        val avgDurationMs: Double,
        val results: List<FileResult>,
        val reportDirPath: String
    )

    /** Set while a run is going, so only one runs at a time. */
    @JvmField
    val running = AtomicBoolean(false)

    /**
     * Starts a run on the IO dispatcher; false when one is already running.
     */
    @JvmStatic
    fun start(context: Context, callback: Callback): Boolean {
        if (!running.compareAndSet(false, true)) {
            return false
        }
        CoroutineScope(Dispatchers.IO).launch {
            batchImages(context.applicationContext, callback)
        }
        return true
    }

    /** The folder whose images are judged, in the app's external files (or internal) folder. */
    @JvmStatic
    fun resultDir(context: Context): File =
        File(context.getExternalFilesDir(null) ?: context.filesDir, "blank_check_images")

    @JvmStatic
    fun imageExtensions(): Set<String> = setOf("png", "jpg", "jpeg", "webp", "bmp")

    @JvmStatic
    fun isBlankImage(path: String): Boolean {
        val bitmap = File(path).inputStream().buffered().use { BitmapFactory.decodeStream(it) }
            ?: throw IOException("cannot decode $path")
        try {
            return VerticalLineChecker.isBlank(bitmap)
        } finally {
            bitmap.recycle()
        }
    }

    @JvmStatic
    fun clearDir(dir: File) {
        if (dir.exists()) {
            dir.deleteRecursively()
        }
    }

    @JvmStatic
    fun prepareDir(dir: File) {
        if (!dir.isDirectory && !dir.mkdirs()) {
            throw IOException("cannot create $dir")
        }
    }

    @JvmStatic
    fun moveFile(src: File, dest: File) {
        if (!src.renameTo(dest)) {
            src.copyTo(dest, overwrite = true)
            if (!src.delete()) {
                throw IOException("cannot remove $src")
            }
        }
    }
}
