/*
 * Stand-in for Android's media provider, which Robolectric lacks. Registered for authority "media",
 * it keeps MediaStore.Images rows and their bytes (one file each in the cache folder) and notifies
 * observers of the item on insert and update, as Android's does.
 */
package com.belrovex.stubs

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.MediaStore.Images.Media
import java.io.File

open class MediaStoreStub : ContentProvider() {

    private val rows = sortedMapOf<Long, ContentValues>()
    private var nextId = 1L

    override fun onCreate() = true

    /** All rows of the collection, or the one row of an item uri; selection is not supported. */
    @Synchronized
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?): Cursor {
        val id = uri.lastPathSegment?.toLongOrNull()
        val columns = projection ?: arrayOf(Media._ID, Media.DISPLAY_NAME, Media.MIME_TYPE, Media.RELATIVE_PATH, Media.IS_PENDING)
        return MatrixCursor(columns).apply {
            for ((rowId, row) in rows) if (id == null || id == rowId) addRow(columns.map { if (it == Media._ID) rowId else row.get(it) })
        }
    }

    @Synchronized
    override fun insert(uri: Uri, values: ContentValues?): Uri {
        val id = nextId++
        rows[id] = ContentValues(values)
        return ContentUris.withAppendedId(uri, id).also { context!!.contentResolver.notifyChange(it, null) }
    }

    @Synchronized
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?): Int {
        val row = rows[ContentUris.parseId(uri)] ?: return 0
        row.putAll(values)
        context!!.contentResolver.notifyChange(uri, null)
        return 1
    }

    /**
     * Android's media provider deletes the matching rows and returns their count, but this stub
     * always throws instead.
     */
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?): Int = throw UnsupportedOperationException("delete")

    @Synchronized
    override fun getType(uri: Uri): String? = rows[ContentUris.parseId(uri)]?.getAsString(Media.MIME_TYPE)

    /**
     * Opens the cache file for the id without checking that a row exists, whereas Android's
     * provider rejects an id it does not hold.
     */
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(File(context!!.cacheDir, "media-${ContentUris.parseId(uri)}"), ParcelFileDescriptor.parseMode(mode))
}
