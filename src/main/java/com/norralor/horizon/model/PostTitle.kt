/*
 * Builds a post title in three tiers: a non-blank explicit title, then the caption's cleaned first
 * line, then a localized "video by" or "post by" string with the platform name and author.
 */
package com.norralor.horizon.model

import android.content.Context
import com.norralor.horizon.R

/** Derives the per-post title from an explicit title, the caption's first line, or a fallback. */
object PostTitle {
    private val noise = Regex("#\\S+|@\\S+|https?://\\S+")

    fun make(
        context: Context,
        title: String?,
        caption: String,
        platform: Platform,
        author: String,
        isVideo: Boolean,
    ): String {
        title?.trim()?.takeIf { it.isNotEmpty() }?.let { return it }
        val firstLine = caption.lineSequence().firstOrNull().orEmpty()
        val clean = firstLine.replace(noise, "").replace(Regex("\\s+"), " ")
        // For example, "#fyp @bob Sunset!" loses its tag and mention, then its edge punctuation,
        // leaving "Sunset" (6 characters, so it is kept).
        val trimmed = clean.trim { it.isWhitespace() || it in ".,;:!?-–—·|" }
        if (trimmed.length >= 3) {
            // Titles over 80 characters keep 79 plus an ellipsis, so the result never exceeds 80.
            return if (trimmed.length > 80) trimmed.take(79).trimEnd() + "…" else trimmed
        }
        val name = context.getString(platform.nameRes)
        return context.getString(if (isVideo) R.string.title_video_by else R.string.title_post_by, name, author)
    }
}
