/*
 * Saves posts, then works through the History screen: opening an entry, playing it, saving it
 * again, opening its source link and deleting it. It also checks that Delete all in Settings
 * empties the list.
 */
package com.norralor.horizon

import android.content.Intent
import com.norralor.horizon.stubs.Screen
import com.norralor.horizon.ui.Playback
import org.junit.Assert.assertEquals
import org.junit.Test

class HistoryTest : AppTest() {
    /**
     * Each save first returns to the Download tab, then shares the link into the running activity
     * and waits for the gallery confirmation.
     */
    private fun save(link: String, button: String) {
        Screen.tap("Download")
        controller.newIntent(intent(shared = link))
        shows(button)
        Screen.tap(button)
        shows("Saved to gallery")
    }

    @Test
    fun anEntryOpensPlaysSavesAgainOpensItsOriginalAndIsDeleted() {
        launch()
        save("https://vm.tiktok.com/ZMhvqK2a/", "Save video")
        Screen.tap("History")
        shows("1 save")
        Screen.tap("Morning light over the bay")
        shows("Save again")
        // The play button has no text or description, so it is found as the unlabelled control.
        Screen.tapUnlabelled() // play
        Screen.waitFor { Playback.session != null }
        Screen.tap("Save again")
        // Save again adds a second gallery row for the same entry rather than replacing the first
        // one.
        Screen.waitFor { gallery.rows.size == 2 }
        Screen.tap("Original")
        assertEquals("https://vm.tiktok.com/ZMhvqK2a/", started(Intent.ACTION_VIEW)!!.dataString)
        // The delete button is found by its icon name, which ToolbarButton uses as its
        // description.
        Screen.tap("Filled.Delete")
        shows("Nothing saved yet")
    }

    @Test
    fun deleteAllInSettingsEmptiesHistory() {
        launch()
        save("https://vm.tiktok.com/ZMhvqK2a/", "Save video")
        save("https://x.com/standin_pics/status/1790000000000000002", "Save all 2 photos")
        Screen.tap("History")
        shows("2 saves")
        Screen.tap("Settings")
        Screen.tap("Delete all")
        // The confirm label carries the count of entries to be deleted.
        Screen.tap("Delete 2")
        Screen.tap("History")
        shows("Nothing saved yet")
    }
}
