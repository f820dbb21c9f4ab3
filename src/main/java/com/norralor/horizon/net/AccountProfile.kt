/*
 * Holds the display data for a signed-in account and chooses a loader by platform.
 */
package com.norralor.horizon.net

import android.content.Context
import com.norralor.horizon.model.Platform

/** Name, status line and photo of a signed-in account. */
data class AccountProfile(val name: String, val detail: String? = null, val photo: String? = null) {
    companion object {
        /**
         * YouTube, Instagram and Bilibili each load their own profile; any other platform yields
         * null.
         */
        suspend fun load(context: Context, platform: Platform) = when (platform) {
            Platform.YOUTUBE -> YouTubeAccount.profile(context)
            Platform.INSTAGRAM -> InstagramAccount.profile(context)
            Platform.BILIBILI -> BilibiliAccount.profile(context)
            else -> null
        }
    }
}
