// Stand-in for the device's media store, which Robolectric lacks: a ContentProvider under the `media` authority that keeps
// what Gallery inserts (its columns, pending flag included, and its bytes as a file in a folder).
package com.norralor.horizon.stubs

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import java.io.File
import org.robolectric.Robolectric

class MediaStoreStandIn : ContentProvider() {
    val rows = linkedMapOf<Long, ContentValues>()
    lateinit var folder: File

    fun file(id: Long) = File(folder, rows.getValue(id).getAsString(MediaStore.MediaColumns.DISPLAY_NAME))

    override fun onCreate() = true

    override fun insert(uri: Uri, values: ContentValues?): Uri {
        val id = (rows.keys.maxOrNull() ?: 0) + 1
        rows[id] = ContentValues(values)
        return ContentUris.withAppendedId(uri, id)
    }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(file(ContentUris.parseId(uri)), ParcelFileDescriptor.parseMode(mode))

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int {
        val row = rows[ContentUris.parseId(uri)] ?: return 0
        values?.let(row::putAll)
        return 1
    }

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int {
        val id = ContentUris.parseId(uri)
        if (id !in rows) return 0
        file(id).delete()
        rows.remove(id)
        return 1
    }

    override fun getType(uri: Uri): String? = rows[ContentUris.parseId(uri)]?.getAsString(MediaStore.MediaColumns.MIME_TYPE)

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?) = null

    companion object {
        /** Registers a new, empty media store keeping its files in [folder]. */
        fun install(folder: File): MediaStoreStandIn =
            Robolectric.setupContentProvider(MediaStoreStandIn::class.java, "media").also {
                it.folder = folder.apply { deleteRecursively(); mkdirs() }
            }
    }
}
