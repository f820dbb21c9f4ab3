/*
 * Holds one saved library item, meaning its post metadata, its stored files and an optional custom
 * title, and derives a live flag and a display title from these.
 */
package com.norralor.horizon.data

import android.content.Context
import com.norralor.horizon.model.Platform
import com.norralor.horizon.model.PostTitle

data class LibraryEntry(
    val id: String,
    val postId: String,
    val platform: Platform,
    val source: String,
    val author: String,
    val caption: String,
    val isVideo: Boolean,
    val files: List<LibraryFile>,
    val thumbnail: String?,
    val date: Long,
    val title: String? = null,
) {
    /**
     * An entry with no files is never live, because any on an empty list is false.
     */
    val isLive: Boolean get() = files.any { it.motion != null }

    /** The title shown for this entry. */
    fun displayTitle(context: Context): String =
        PostTitle.make(context, title, caption, platform, author, isVideo)
}
