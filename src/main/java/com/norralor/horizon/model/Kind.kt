package com.norralor.horizon.model

/** What the user is saving: one or more still images or a video. */
sealed interface Kind {
    /**
     * Still images, in the order given. Their Live Photo clips travel inside each Photo.
     */
    data class Images(val photos: List<Photo>) : Kind
    /**
     * With an audio track and no stream, this URL is not offered as playable.
     */
    data class Video(val url: String) : Kind
}
