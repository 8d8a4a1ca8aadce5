/*
 * Shows the device's images in a three-column grid and returns the ones the user picks. Albums
 * load once on the io scheduler. showAlbum then resets paging, and loadPage fetches PAGE_SIZE
 * images at a time when the scroll listener nears the end of the grid. loading and hasMore keep
 * requests from overlapping or running past the end, and generation drops pages of an album that
 * is no longer shown. selected holds the choices in order and feeds the grid's order badges, the
 * done button and the returned clip items.
 */
package com.velrator.goods.photo

import android.app.Activity
import android.app.AlertDialog
import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.scheduler.MainSchedulers
import com.velrator.goods.R
import rx.Observable
import rx.schedulers.Schedulers
import rx.subscriptions.CompositeSubscription

/**
 * Picks up to count images from the device's albums (MediaStore), newest first, a page at a time.
 * The result is RESULT_OK with the chosen content URIs as clip items in the order chosen.
 */
class GoodsMultiImagePickerActivity : AppCompatActivity() {

    private val subscriptions = CompositeSubscription()
    /**
     * Insertion order is the choice order, and a URI cannot be chosen twice.
     */
    private val selected = LinkedHashSet<Uri>()
    private lateinit var repository: GalleryRepository
    private lateinit var adapter: ImageGridAdapter
    private lateinit var albumView: TextView
    private lateinit var doneButton: Button
    private lateinit var emptyView: View
    private var maxCount = 1
    private var albums: List<GoodsGalleryAlbum> = emptyList()
    private var albumId = RECENT_ALBUM_ID
    /**
     * Offset of the next page within the current album.
     */
    private var loadedCount = 0
    private var hasMore = false
    private var loading = false
    /**
     * Raised on each album switch; a page request remembers the value it started with.
     */
    private var generation = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.goods_activity_multi_image_picker)
        // A missing, zero or negative count becomes 1.
        maxCount = intent.getIntExtra(EXTRA_COUNT, 1).coerceAtLeast(1)
        repository = GalleryRepository(this)
        albumView = findViewById(R.id.goods_picker_album)
        doneButton = findViewById(R.id.goods_picker_done)
        emptyView = findViewById(R.id.goods_picker_empty)
        // selectedOrder gives a 1-based badge number; an unselected URI gives 0, since indexOf
        // returns -1.
        adapter = ImageGridAdapter(
            maxSelectable = maxCount,
            selectedOrder = { uri -> selected.indexOf(uri) + 1 },
            onClick = ::toggle
        )
        val grid = findViewById<RecyclerView>(R.id.goods_picker_grid)
        val layoutManager = GridLayoutManager(this, 3)
        grid.layoutManager = layoutManager
        grid.addItemDecoration(SpacingItemDecoration(dpToPx(1)))
        grid.adapter = adapter
        grid.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                // the next page is asked for when the last row comes near
                if (layoutManager.findLastVisibleItemPosition() >= adapter.itemCount - PAGE_SIZE / 2) {
                    // With 60 images loaded the threshold is 60 - 30 = 30, so the next page is
                    // asked for once position 30 is visible; loadPage's guard ignores repeated
                    // calls.
                    loadPage()
                }
            }
        })
        albumView.setOnClickListener { chooseAlbum() }
        doneButton.setOnClickListener { finishWithSelection() }
        updateDone()
        subscriptions.add(
            Observable.fromCallable { repository.loadAlbums() }
                .subscribeOn(Schedulers.io())
                .observeOn(MainSchedulers.get())
                .subscribe({ loaded ->
                    albums = loaded
                    // Opens the first album returned, or the recent album when there is none or
                    // the album list failed to load.
                    showAlbum(loaded.firstOrNull()?.id ?: RECENT_ALBUM_ID)
                }, { showAlbum(RECENT_ALBUM_ID) })
        )
    }

    override fun onDestroy() {
        subscriptions.unsubscribe()
        super.onDestroy()
    }

    private fun chooseAlbum() {
        // No dialog is shown until the album list has loaded.
        if (albums.isEmpty()) return
        AlertDialog.Builder(this)
            .setTitle(R.string.goods_picker_albums)
            .setItems(albums.map { "${it.name} (${it.count})" }.toTypedArray()) { _, which ->
                showAlbum(albums[which].id)
            }
            .show()
    }

    private fun showAlbum(id: String) {
        albumId = id
        generation++
        albumView.text = albums.firstOrNull { it.id == id }?.name ?: getString(R.string.goods_picker_recent)
        loadedCount = 0
        hasMore = true
        // Clears the flag so that a request for the old album does not hold back the new album's
        // first page.
        loading = false
        adapter.replaceImages(emptyList())
        loadPage()
    }

    private fun loadPage() {
        if (loading || !hasMore) return
        loading = true
        // Album and generation are captured now so that the callbacks can tell whether the album
        // changed in the meantime.
        val album = albumId
        val gen = generation
        subscriptions.add(
            Observable.fromCallable { repository.loadImages(album, loadedCount, PAGE_SIZE) }
                .subscribeOn(Schedulers.io())
                .observeOn(MainSchedulers.get())
                .subscribe({ page ->
                    // a page of an album no longer shown is dropped
                    if (gen != generation) return@subscribe
                    loading = false
                    hasMore = page.hasMore
                    loadedCount += page.images.size
                    adapter.appendImages(page.images)
                    emptyView.visibility = if (adapter.itemCount == 0) View.VISIBLE else View.GONE
                }, {
                    if (gen != generation) return@subscribe
                    loading = false
                    // After an error, no more pages are asked for this album until it is shown
                    // again.
                    hasMore = false
                    emptyView.visibility = if (adapter.itemCount == 0) View.VISIBLE else View.GONE
                })
        )
    }

    private fun toggle(uri: Uri) {
        when {
            // remove returns true when the URI was selected, so a second tap deselects it.
            selected.remove(uri) -> Unit
            // At the limit a tap only shows a toast and changes nothing.
            selected.size >= maxCount ->
                Toast.makeText(this, getString(R.string.goods_picker_limit, maxCount), Toast.LENGTH_SHORT).show()
            else -> selected.add(uri)
        }
        // the order badges of every later choice change too
        adapter.notifyDataSetChanged()
        updateDone()
    }

    private fun updateDone() {
        doneButton.isEnabled = selected.isNotEmpty()
        doneButton.text = if (selected.isEmpty()) {
            getString(R.string.goods_picker_done)
        } else {
            getString(R.string.goods_picker_done_count, selected.size, maxCount)
        }
    }

    private fun finishWithSelection() {
        if (selected.isEmpty()) return
        val uris = selected.toList()
        // The first URI creates the clip and the rest follow in choice order; read permission goes
        // with them so that the caller can open these content URIs.
        val clip = ClipData.newRawUri(null, uris.first())
        uris.drop(1).forEach { clip.addItem(ClipData.Item(it)) }
        setResult(Activity.RESULT_OK, Intent().apply {
            clipData = clip
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        })
        finish()
    }

    companion object {
        private const val EXTRA_COUNT = "count"
        private const val PAGE_SIZE = 60

        /** Must match the id GalleryRepository gives the recent album. */
        private const val RECENT_ALBUM_ID = "goods:recent"

        @JvmStatic
        fun createIntent(context: Context, count: Int): Intent =
            Intent(context, GoodsMultiImagePickerActivity::class.java).putExtra(EXTRA_COUNT, count)
    }
}
