package com.velrator.goods.webview

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import org.robolectric.Robolectric
import java.io.ByteArrayOutputStream
import java.io.File

/**
 * The device's photo gallery for the tests: the media provider's image table (id, bucket, date)
 * and each image's bytes.
 */
class DeviceGallery : ContentProvider() {

    class Photo(val id: Long, val bucketId: String, val bucketName: String, val dateAdded: Long, val bytes: ByteArray)

    companion object {
        val photos = mutableListOf<Photo>()

        /** Registers the provider under "media" with these photos, newest last. */
        fun install(vararg images: ByteArray): List<Uri> {
            photos.clear()
            images.forEachIndexed { i, bytes ->
                photos += Photo(100L + i, "camera", "Camera", 1_700_000_000L + i, bytes)
            }
            Robolectric.setupContentProvider(DeviceGallery::class.java, "media")
            return photos.map { ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, it.id) }
        }

        fun jpeg(width: Int, height: Int): ByteArray {
            val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
            bitmap.eraseColor(Color.rgb(200, 120, 40))
            return ByteArrayOutputStream().also { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }.toByteArray()
        }
    }

    override fun onCreate() = true

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?,
                       selectionArgs: Array<out String>?, sortOrder: String?): Cursor {
        val columns = projection ?: arrayOf(MediaStore.Images.Media._ID)
        val cursor = MatrixCursor(columns)
        photos.filter { selectionArgs == null || it.bucketId == selectionArgs[0] }
            .sortedWith(compareByDescending<Photo> { it.dateAdded }.thenByDescending { it.id })
            .forEach { photo ->
                cursor.addRow(columns.map { column ->
                    when (column) {
                        MediaStore.Images.Media._ID -> photo.id
                        MediaStore.Images.Media.BUCKET_ID -> photo.bucketId
                        MediaStore.Images.Media.BUCKET_DISPLAY_NAME -> photo.bucketName
                        MediaStore.Images.Media.DATE_ADDED -> photo.dateAdded
                        else -> null
                    }
                })
            }
        return cursor
    }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        val photo = photos.first { it.id == ContentUris.parseId(uri) }
        val file = File.createTempFile("photo", ".img").apply { writeBytes(photo.bytes); deleteOnExit() }
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
    }

    override fun getType(uri: Uri): String = "image/jpeg"
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?) = 0
}
