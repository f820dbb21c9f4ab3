/*
 * Checks preview playback and photo paging. Playing a video creates a session, starts
 * PlaybackService and can go fullscreen, and back returns it inline. Photo posts show a page
 * counter and Live pills, and an item with no photos still shows its page.
 */
package com.norralor.horizon

import com.norralor.horizon.model.Kind
import com.norralor.horizon.stubs.Screen
import com.norralor.horizon.ui.Fullscreen
import com.norralor.horizon.ui.Playback
import com.norralor.horizon.ui.PlaybackService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class PreviewTest : AppTest() {
    @Test
    fun aVideoPlaysInItsSessionGoesFullscreenAndBack() {
        launch(shared = "https://vm.tiktok.com/ZMhvqK2a/")
        shows("Save video")
        Screen.tapUnlabelled() // the play button over the cover
        Screen.waitFor { "Filled.Fullscreen" in Screen.descriptions() }
        assertNotNull(Playback.session)
        // Starting playback must also start PlaybackService, read here from the next started
        // service.
        assertEquals(PlaybackService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        Screen.tap("Filled.Fullscreen")
        assertNotNull(Fullscreen.player)
        // Back is handled by FullscreenVideo's BackHandler, which clears Fullscreen.player.
        activity.onBackPressedDispatcher.onBackPressed()
        Screen.idle()
        assertNull(Fullscreen.player)
    }

    @Test
    fun photosShowTheirPageAndLivePills() {
        launch(shared = "https://v.douyin.com/iRNBkP2x/")
        shows("1 / 3")
        assertTrue("Live" in Screen.texts())
        // A photo item with no photos still has its one page, with no picture on it.
        vm.item = vm.item!!.copy(kind = Kind.Images(emptyList()))
        Screen.waitFor { "1 / 3" !in Screen.texts() }
        assertTrue("Share" in Screen.texts())
    }
}
