/*
 * Writes saved videos and photos into the shared MediaStore collections under Movies/Horizon and
 * Pictures/Horizon. Photos are always re-encoded to JPEG. When a motion clip is given and the
 * motion-photo preference is on, savePhoto first tries a joined motion photo and falls back to a
 * plain JPEG. Every write goes through insert, which creates a pending entry, streams the bytes,
 * then publishes the entry.
 */
package com.norralor.horizon.save

import android.content.ContentResolver
import android.content.ContentValues
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import com.norralor.horizon.R
import com.norralor.horizon.data.Prefs
import com.norralor.horizon.model.FetchError
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.OutputStream

object Gallery {
    private var counter = 0

    fun saveVideo(context: Context, file: File) {
        insert(
            context, MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
            name("mp4"), "video/mp4", Environment.DIRECTORY_MOVIES + "/Horizon",
        ) { file.inputStream().use { input -> input.copyTo(it) } }
    }

    fun savePhoto(context: Context, still: File, motion: File?) {
        if (motion != null && Prefs.on(context, Prefs.MOTION_PHOTOS)) {
            // Any failure here, from decoding, MotionPhoto.build or insert, is swallowed and
            // control falls through to the plain save, which decodes the still again.
            runCatching {
                val joined = MotionPhoto.build(still.jpeg(), motion.readBytes())
                insert(
                    context, MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    name("MP.jpg"), "image/jpeg", Environment.DIRECTORY_PICTURES + "/Horizon",
                ) { it.write(joined) }
                // Returns from savePhoto, so a successful motion photo skips the plain JPEG.
                return
            }
        }
        val plain = still.jpeg()
        insert(
            context, MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
            name("jpg"), "image/jpeg", Environment.DIRECTORY_PICTURES + "/Horizon",
        ) { it.write(plain) }
    }

    /** Decodes the image file and re-encodes it as a quality-95 JPEG. */
    private fun File.jpeg(): ByteArray {
        // A null from decodeFile, meaning the file could not be decoded as an image, becomes a
        // FetchError.
        val bitmap = BitmapFactory.decodeFile(path) ?: throw FetchError(R.string.err_bad_image)
        return ByteArrayOutputStream().apply { bitmap.compress(Bitmap.CompressFormat.JPEG, 95, this) }.toByteArray()
    }

    /**
     * The extension is appended as given, so "MP.jpg" yields a name ending in "_<counter>.MP.jpg".
     */
    @Synchronized
    private fun name(extension: String) =
        "Horizon_${System.currentTimeMillis()}_${counter++}.$extension"

    private fun insert(
        context: Context,
        collection: Uri,
        name: String,
        mime: String,
        directory: String,
        write: (OutputStream) -> Unit,
    ) {
        val resolver = context.contentResolver
        val meta = ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, name)
            put(MediaStore.MediaColumns.MIME_TYPE, mime)
            put(MediaStore.MediaColumns.RELATIVE_PATH, directory)
            // Pending entries stay hidden from other apps until IS_PENDING is set back to 0 below.
            put(MediaStore.MediaColumns.IS_PENDING, 1)
        }
        val uri = resolver.insert(collection, meta) ?: throw FetchError(R.string.err_download)
        try {
            val stream = resolver.openOutputStream(uri) ?: throw FetchError(R.string.err_download)
            stream.use(write)
            // Clearing the values first makes the update change only IS_PENDING and not resend the
            // name, type and path.
            meta.clear()
            meta.put(MediaStore.MediaColumns.IS_PENDING, 0)
            resolver.update(uri, meta, null, null)
        } catch (error: Exception) {
            // Removes the half-written pending entry, then rethrows so the caller still sees the
            // original error.
            resolver.delete(uri, null, null)
            throw error
        }
    }
}
