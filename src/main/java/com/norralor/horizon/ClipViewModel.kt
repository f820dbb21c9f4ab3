package com.norralor.horizon

import com.norralor.horizon.data.LibraryFile
import com.norralor.horizon.data.LibraryStore
import com.norralor.horizon.data.Prefs
import com.norralor.horizon.model.MediaItem
import com.norralor.horizon.model.Photo
import com.norralor.horizon.save.Muxer
import com.norralor.horizon.save.SaveStep
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Saves the merged video or every picked photo into the folder. */
private suspend fun ClipViewModel.save(item: MediaItem, id: String, picked: List<Photo>, folder: File) {
    try {
        val files = mutableListOf<LibraryFile>()
        if (item.isVideo) {
            val merged = videoFile { p, step ->
                report(p, step)
            }
            // File copying blocks, so it runs on the IO dispatcher.
            withContext(Dispatchers.IO) { saveVideoCopy(merged, folder) }
            files.add(LibraryFile("video.mp4"))
        } else {
            val photos = picked
            photos.forEachIndexed { i, photo ->
                files.add(savePhoto(photo, item.platform, i, photos.size, folder))
            }
            val gallery = withContext(Dispatchers.IO) { finishSave(id, files, folder) }
            savedPhotos = gallery
        }
        saved = true

        // The library entry for this id is kept only when the keepLibrary preference is on.
        if (Prefs.on(context, "keepLibrary")) remember(item, id, files, folder)
        else LibraryStore.remove(context, id)
    } catch (e: CancellationException) {
        // Cancellation must pass through, or the catch below would report a cancelled save as a
        // failure.
        throw e
    } catch (e: Exception) {
        fail(e, "Save · ${context.getString(item.platform.nameRes)} · ${item.source}")
        // A failed save leaves no library entry behind.
        LibraryStore.remove(context, id)
    }
    // Runs after both success and failure, so the bar always ends and progress clears.
    nowBar.finish(saved)
    progress = null
}

/** Joins picture and sound into one file. */
private suspend fun ClipViewModel.mergeVideo(
    picture: File,
    sound: File,
    merged: File,
    onProgress: (Float, SaveStep) -> Unit,
    copyShare: Float,
) = Muxer.merge(picture, sound, merged) { p ->
    onProgress(p * copyShare + 0.75f, SaveStep.MERGE)
}
