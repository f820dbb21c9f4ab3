/*
 * Checks sharing from the result screen and from History; both paths end in a chooser whose inner
 * send intent carries content URIs. The helper shared() waits for a chooser to start, then unpacks
 * its send intent and stream list for the assertions.
 */
package com.norralor.horizon

import android.content.Intent
import android.net.Uri
import com.norralor.horizon.stubs.Screen
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class ShareTest : AppTest() {
    private fun shared(): Pair<Intent, List<Uri>> {
        var chooser: Intent? = null
        // The lambda stores the chooser as a side effect and reports whether one was found; if
        // none was ever found, the !! below fails the test.
        Screen.waitFor { started(Intent.ACTION_CHOOSER)?.let { chooser = it } != null }
        @Suppress("DEPRECATION") val send = chooser!!.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        @Suppress("DEPRECATION") val uris = send.getParcelableArrayListExtra<Uri>(Intent.EXTRA_STREAM)!!
        return send to uris
    }

    @Test
    fun theFetchedPhotosArePreparedAndSharedThroughTheFileProvider() {
        launch(shared = "https://x.com/standin_pics/status/1790000000000000002")
        shows("Share")
        Screen.tap("Share")
        val (send, uris) = shared()
        assertEquals("image/*", send.type)
        assertEquals(2, uris.size)
        // Each URI must go through the app's FileProvider authority rather than expose a file
        // path.
        assertTrue(uris.all { it.authority == "com.norralor.horizon.files" })
        val first = app.contentResolver.openInputStream(uris[0])!!.use { it.readBytes() }
        // More than 100 bytes shows that image data was copied, not an empty file.
        assertTrue(first.size > 100)
        // Back from the share sheet the copies go.
        controller.pause().resume()
        Screen.idle()
        assertFalse(File(app.cacheDir, "share").exists())
    }

    @Test
    fun aHistoryVideoIsSharedFromItsLibraryFile() {
        launch(shared = "https://vm.tiktok.com/ZMhvqK2a/")
        shows("Save video")
        Screen.tap("Save video")
        shows("Saved to gallery")
        Screen.tap("History")
        Screen.tap("Morning light over the bay")
        Screen.tap("Share")
        val (send, uris) = shared()
        assertEquals("video/*", send.type)
        // single() also checks that exactly one URI is sent for a library video.
        assertTrue(uris.single().path!!.endsWith("/video.mp4"))
    }
}
