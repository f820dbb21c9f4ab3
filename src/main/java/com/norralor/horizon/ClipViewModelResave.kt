/*
 * Re-exports a stored library entry's files to the device gallery, resolving each stored name to a
 * file through LibraryStore.
 */
package com.norralor.horizon

import com.norralor.horizon.data.LibraryEntry
import com.norralor.horizon.data.LibraryStore
import com.norralor.horizon.data.LogStore
import com.norralor.horizon.save.Gallery
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.util.concurrent.CancellationException

/** Saves a library entry to the gallery again; failures are logged on the main thread and rethrown. */
internal suspend fun ClipViewModel.resaveEntry(entry: LibraryEntry) =
    try {
        if (entry.isVideo) {
            // Videos use only the first listed file; an entry with no files saves nothing.
            entry.files.firstOrNull()?.let { Gallery.saveVideo(context, LibraryStore.file(context, entry, it.name)) }
        } else {
            // Each photo is saved with its motion companion file when the entry names one.
            entry.files.forEach { f ->
                Gallery.savePhoto(
                    context,
                    LibraryStore.file(context, entry, f.name),
                    f.motion?.let { LibraryStore.file(context, entry, it) },
                )
            }
        }
    } catch (e: CancellationException) {
        // Cancellation skips logging and propagates unchanged.
        throw e
    } catch (e: Exception) {
        withContext(Dispatchers.Main) {
            // The list returned by LogStore.add replaces logs.
            logs = LogStore.add(context, logs, e,
                "Save again · ${context.getString(entry.platform.nameRes)} · ${entry.source}")
        }
        throw e
    }
