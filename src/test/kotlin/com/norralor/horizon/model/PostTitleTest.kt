/*
 * Checks the order PostTitle.make follows. A given title, trimmed, wins. Otherwise it uses the
 * caption's first line, stripped of hashtags, mentions, links and the trailing "!". Otherwise it
 * uses a platform fallback worded by isVideo.
 */
package com.norralor.horizon.model

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PostTitleTest {
    private val context = RuntimeEnvironment.getApplication()

    private fun title(title: String?, caption: String, isVideo: Boolean = true) =
        PostTitle.make(context, title, caption, Platform.TIKTOK, "@ana", isVideo)

    @Test
    fun ownTitleThenCleanFirstLineThenFallback() {
        assertEquals("Sunset", title("  Sunset ", "ignored"))
        assertEquals("Great day at the beach", title(null, "#fyp @me Great day at the beach! https://t.co/x\nmore"))
        // A first line that cleans down to just "ok" still gives the fallback.
        assertEquals("TikTok video by @ana", title(null, "#fyp @me ok"))
        assertEquals("TikTok post by @ana", title(" ", "", isVideo = false))
        // A 100-character line is cut to 80 characters, the last being an ellipsis.
        val long = title(null, "a".repeat(100))
        assertEquals(80, long.length)
        assertEquals('…', long.last())
    }
}
