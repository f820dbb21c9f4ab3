package com.norralor.horizon.model

import android.content.Context

/**
 * One resolvable piece of media — either a set of images or a single video.
 *
 * @param audio a separate audio track.
 * @param stream a video stream that takes precedence as the playable URL.
 * @param title the post's own title when the platform provides one; otherwise the
 *   title is derived from [caption] in [displayTitle].
 * @param viaAccount whether this item was found via the logged-in account.
 */
data class MediaItem(
    val id: String,
    val platform: Platform,
    val source: String,
    val author: String,
    val caption: String,
    val cover: String?,
    val kind: Kind,
    val audio: String? = null,
    val stream: String? = null,
    val title: String? = null,
    val viaAccount: Boolean = false,
    /** A subtitle-track URL, if any. */
    val subtitles: String? = null,
) {
    /** Still images to save — empty for a video. */
    val photos: List<Photo> get() = (kind as? Kind.Images)?.photos.orEmpty()
    /**
     * Counts still images only, so a video always reports zero.
     */
    val imageCount: Int get() = photos.size

    /** The single playable video URL, or null for a pure image set. */
    val playable: String? get() = stream ?: (kind as? Kind.Video)?.url?.takeIf { audio == null }

    /**
     * Decided by kind alone; stream and audio play no part. It also picks between the video and
     * post fallback titles.
     */
    val isVideo: Boolean get() = kind is Kind.Video

    /** The display title — the post's own [title] when there is one, otherwise derived from the [caption]. */
    fun displayTitle(context: Context): String = PostTitle.make(context, title, caption, platform, author, isVideo)
}
