package com.norralor.horizon.model

/**
 * One still image. [motion] is a Live Photo's separate video clip; null for a plain still.
 */
data class Photo(val url: String, val motion: String? = null) {
    /**
     * Depends only on motion; the still url plays no part.
     */
    val isLive: Boolean get() = motion != null
}
