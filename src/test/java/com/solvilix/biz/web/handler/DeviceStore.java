/*
 * Acts as an in-memory content provider: insert appends a copy of the values to the list kept for
 * the URI's path and returns that path with id = position + 1. Query, update and delete find a row
 * by that trailing id. Each insert also registers an output-stream supplier for the new row's URI,
 * so openOutputStream on it writes to the cache file returned by file(). Rows are never removed,
 * so ids stay stable.
 */
package com.solvilix.biz.web.handler;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowContentResolver;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The device's own stores that Robolectric does not have (the media store, the calendar
 * provider): rows kept per path in memory, files behind media rows. Test fixture only.
 */
public class DeviceStore extends ContentProvider {

    /** Rows by path (e.g. /external/images/media), id = index + 1. */
    public final Map<String, List<ContentValues>> tables = new LinkedHashMap<>();

    /**
     * There is nothing to set up; returning true marks the provider as loaded.
     */
    @Override
    public boolean onCreate() {
        return true;
    }

    /**
     * An unknown path gets a new empty list that is not stored, so reading never creates a table.
     */
    public List<ContentValues> rows(Uri tableUri) {
        List<ContentValues> rows = tables.get(tableUri.getPath());
        return rows == null ? new ArrayList<>() : rows;
    }

    /**
     * Unlike rows, this creates and stores an empty table on first use, so querying an unknown
     * path returns an empty cursor.
     */
    private List<ContentValues> table(Uri uri) {
        return tables.computeIfAbsent(tablePath(uri), k -> new ArrayList<>());
    }

    /**
     * Drops a trailing numeric id, so /external/images/media/3 becomes /external/images/media
     * (length minus the 1 digit minus the slash). A non-numeric or missing last segment leaves the
     * path as it is.
     */
    private static String tablePath(Uri uri) {
        String last = uri.getLastPathSegment();
        if (last != null && last.matches("\\d+")) {
            String path = uri.getPath();
            return path.substring(0, path.length() - last.length() - 1);
        }
        return uri.getPath();
    }

    private ContentValues row(Uri uri) {
        // Id 1 maps to index 0; an id past the end throws IndexOutOfBoundsException.
        return table(uri).get((int) ContentUris.parseId(uri) - 1);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        List<ContentValues> rows = table(uri);
        // The values are copied, so later changes to the caller's object do not alter the stored
        // row.
        rows.add(new ContentValues(values));
        // The query is cleared so the id goes straight onto the table path; the first insert on
        // the images table returns .../media/1.
        Uri row = ContentUris.withAppendedId(uri.buildUpon().clearQuery().build(), rows.size());
        // what openOutputStream writes to (Robolectric opens no file descriptors of providers)
        ShadowContentResolver resolver = Shadow.extract(getContext().getContentResolver());
        // Each call opens a new stream, which truncates the file. FileNotFoundException is
        // rethrown unchecked because the supplier cannot throw checked exceptions.
        resolver.registerOutputStreamSupplier(row, () -> {
            try {
                return new FileOutputStream(file(row));
            } catch (FileNotFoundException e) {
                throw new IllegalStateException(e);
            }
        });
        return row;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
        // one is true when the URI ends in a row id, which is when tablePath shortened it.
        boolean one = !tablePath(uri).equals(uri.getPath());
        List<ContentValues> rows = one ? List.of(row(uri)) : table(uri);
        // The projection must not be null, since each row's array is sized from it.
        MatrixCursor cursor = new MatrixCursor(projection);
        for (ContentValues row : rows) {
            Object[] values = new Object[projection.length];
            for (int i = 0; i < projection.length; i++) {
                // _id is never stored; it is derived from the row's position in its table.
                values[i] = projection[i].equals("_id") ? table(uri).indexOf(row) + 1 : row.get(projection[i]);
            }
            cursor.addRow(values);
        }
        return cursor;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        // The new values are merged into the row; the selection is ignored and the count is always
        // 1.
        row(uri).putAll(values);
        return 1;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        // The values are cleared but the slot stays, so the ids of later rows do not shift.
        row(uri).clear();
        return 1;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    public File file(Uri uri) {
        // Slashes in the path become underscores, so /external/images/media/1 maps to
        // store_external_images_media_1 in the cache directory.
        return new File(getContext().getCacheDir(), "store" + uri.getPath().replace('/', '_'));
    }
}
