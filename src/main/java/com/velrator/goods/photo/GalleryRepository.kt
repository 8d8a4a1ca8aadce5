/*
 * Reads images from the shared external MediaStore image collection through a ContentResolver and
 * turns the rows into albums and pages. loadAlbums scans every image once, newest first, to count
 * images per bucket and build a leading "recent" album. That album's id, "goods:recent", is
 * accepted by loadImages to mean no bucket filter. loadImages runs the same newest-first query and
 * pages it by moving the cursor past offset rows, so a caller pages by passing growing offsets
 * with a fixed limit.
 */
package com.velrator.goods.photo

import android.content.ContentResolver
import android.content.ContentUris
import android.content.Context
import android.net.Uri
import android.provider.MediaStore

internal class GalleryRepository(context: Context) {

    /**
     * Album being built during the scan; count grows as more rows of its bucket are read.
     */
    private data class MutableAlbum(
        val id: String,
        val name: String,
        val coverUri: Uri,
        var count: Int = 0
    )

    /**
     * Taken from the application context, so the repository holds no shorter-lived context.
     */
    private val contentResolver: ContentResolver = context.applicationContext.contentResolver

    /**
     * Returns the "recent" album first, then one album per non-blank bucket. Returns an empty list
     * when the query finds no rows or returns a null cursor.
     */
    fun loadAlbums(): List<GoodsGalleryAlbum> {
        val projection = arrayOf(
            MediaStore.Images.Media._ID,
            MediaStore.Images.Media.BUCKET_ID,
            MediaStore.Images.Media.BUCKET_DISPLAY_NAME
        )
        // Insertion order is kept, so under the newest-first sort, buckets whose latest photo is
        // newer come first.
        val albums = linkedMapOf<String, MutableAlbum>()
        var totalCount = 0
        var recentCoverUri: Uri? = null

        contentResolver.query(
            MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
            projection,
            null,
            null,
            "${MediaStore.Images.Media.DATE_ADDED} DESC, ${MediaStore.Images.Media._ID} DESC"
        )?.use { cursor ->
            val idColumn = cursor.getColumnIndexOrThrow(MediaStore.Images.Media._ID)
            val bucketIdColumn = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.BUCKET_ID)
            val bucketNameColumn = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.BUCKET_DISPLAY_NAME)

            while (cursor.moveToNext()) {
                val uri = ContentUris.withAppendedId(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    cursor.getLong(idColumn)
                )
                // The sort makes the first row the newest image, so it becomes the recent album's
                // cover.
                if (recentCoverUri == null) {
                    recentCoverUri = uri
                }
                totalCount += 1

                // An image with a blank bucket id still counts toward the recent total but joins
                // no album.
                val bucketId = cursor.getString(bucketIdColumn).orEmpty()
                if (bucketId.isBlank()) continue

                // A blank bucket name gets a fixed fallback label.
                val albumName = cursor.getString(bucketNameColumn).orEmpty().ifBlank { "其他照片" }
                // The first row seen for a bucket creates its album, so its cover is that bucket's
                // newest image; rows A(b1), B(b2), C(b1) give b1 cover A with count 2 and b2 cover
                // B with count 1.
                val album = albums.getOrPut(bucketId) {
                    MutableAlbum(
                        id = bucketId,
                        name = albumName,
                        coverUri = uri
                    )
                }
                album.count += 1
            }
        }

        if (totalCount == 0) return emptyList()

        return buildList {
            add(
                GoodsGalleryAlbum(
                    id = "goods:recent",
                    name = "最近照片",
                    coverUri = recentCoverUri,
                    count = totalCount
                )
            )
            albums.values.forEach { album ->
                add(
                    GoodsGalleryAlbum(
                        id = album.id,
                        name = album.name,
                        coverUri = album.coverUri,
                        count = album.count
                    )
                )
            }
        }
    }

    fun loadImages(albumId: String, offset: Int, limit: Int): GoodsGalleryPage {
        // The recent id drops the filter so every image is paged; any other id is matched as a
        // bucket id through a bound argument.
        val selection = if (albumId == "goods:recent") null else "${MediaStore.Images.Media.BUCKET_ID}=?"
        val selectionArgs = if (albumId == "goods:recent") null else arrayOf(albumId)
        val projection = arrayOf(
            MediaStore.Images.Media._ID,
            MediaStore.Images.Media.DATE_ADDED,
            MediaStore.Images.Media.BUCKET_ID
        )
        // ArrayList throws on a negative initial capacity, so limit must be zero or more.
        val images = ArrayList<GoodsGalleryImage>(limit)
        var hasMore = false

        contentResolver.query(
            MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
            projection,
            selection,
            selectionArgs,
            "${MediaStore.Images.Media.DATE_ADDED} DESC, ${MediaStore.Images.Media._ID} DESC"
        )?.use { cursor ->
            val idColumn = cursor.getColumnIndexOrThrow(MediaStore.Images.Media._ID)
            val dateColumn = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATE_ADDED)
            val bucketIdColumn = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.BUCKET_ID)

            var skipped = 0
            // Skips offset rows by stepping the cursor; with fewer rows than offset the loop ends
            // early and the page comes back empty. For example, offset 60 with limit 30 returns
            // rows 61 to 90.
            while (skipped < offset && cursor.moveToNext()) {
                skipped += 1
            }

            while (images.size < limit && cursor.moveToNext()) {
                val id = cursor.getLong(idColumn)
                images += GoodsGalleryImage(
                    id = id,
                    uri = ContentUris.withAppendedId(
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        id
                    ),
                    dateAdded = cursor.getLong(dateColumn),
                    albumId = cursor.getString(bucketIdColumn).orEmpty()
                )
            }
            // One extra move probes past the page, so hasMore is true only if at least one more
            // image exists; a null cursor leaves an empty page with hasMore false.
            hasMore = cursor.moveToNext()
        }

        return GoodsGalleryPage(images = images, hasMore = hasMore)
    }
}
