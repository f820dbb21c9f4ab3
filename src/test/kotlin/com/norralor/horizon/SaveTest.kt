/*
 * Checks saving into the gallery. A video lands as a published mp4 with its notification and a
 * history entry. Photos save all at once or one page at a time. Live photos become motion photos
 * only while that setting is on. Separate picture and sound downloads report their steps before
 * merging. With copies off, auto-save runs on fetch and history stays empty.
 */
package com.norralor.horizon

import android.app.Notification
import android.media.MediaFormat
import android.provider.MediaStore.MediaColumns
import com.norralor.horizon.data.LibraryStore
import com.norralor.horizon.data.Prefs
import com.norralor.horizon.save.NowBar
import com.norralor.horizon.save.SaveService
import com.norralor.horizon.stubs.Screen
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.util.DataSource

class SaveTest : AppTest() {
    /**
     * Display names are read in the order of gallery.rows, so index-based checks follow the order
     * the rows were inserted.
     */
    private fun names() = gallery.rows.values.map { it.getAsString(MediaColumns.DISPLAY_NAME) }
    /**
     * The !! makes a missing notification fail the test instead of yielding a null string.
     */
    private fun text(n: Notification?) = n!!.extras.getCharSequence(Notification.EXTRA_TEXT).toString()

    @Test
    fun aVideoGoesToTheGalleryWithItsNowBarAndIntoHistory() {
        launch(shared = "https://vm.tiktok.com/ZMhvqK2a/")
        shows("Save video")
        Screen.tap("Save video")
        shows("Saved to gallery")
        val row = gallery.rows.values.single()
        assertEquals("video/mp4", row.getAsString(MediaColumns.MIME_TYPE))
        // IS_PENDING of 0 means the row was finished and published, not left half written.
        assertEquals(0, row.getAsInteger(MediaColumns.IS_PENDING))
        assertTrue(File("stubs/data/video.mp4").readBytes().contentEquals(gallery.file(1).readBytes()))
        // The notification text is the platform, the kind and the status, joined by " · ".
        assertEquals("TikTok · Video · Saved to gallery", text(NowBar.latest))
        assertEquals(SaveService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        Screen.tap("History")
        shows("Morning light over the bay")
    }

    @Test
    fun allPhotosOrOnlyThePageShown() {
        launch(shared = "https://x.com/standin_pics/status/1790000000000000002")
        shows("Save all 2 photos")
        Screen.tap("Save all 2 photos")
        shows("Saved to gallery")
        assertEquals(2, gallery.rows.size)
        Screen.swipeLeft()
        shows("2 / 2")
        Screen.tap("Save this photo")
        // The wait checks both the row count and that row 3 is no longer pending, because the row
        // exists before its file is written.
        Screen.waitFor { gallery.rows.size == 3 && gallery.rows.getValue(3L).getAsInteger(MediaColumns.IS_PENDING) == 0 }
        // The third save is the second photo again: the same picture, as its own gallery item.
        assertTrue(gallery.file(2).readBytes().contentEquals(gallery.file(3).readBytes()))
        // Both the bulk save and the single-page save name their files with a .jpg extension.
        assertTrue(names().all { it.endsWith(".jpg") })
    }

    @Test
    fun liveClipsBecomeMotionPhotosOnlyWhileThatIsOn() {
        launch(shared = "https://v.douyin.com/iRNBkP2x/")
        shows("Save all 3 photos")
        Screen.tap("Save all 3 photos")
        Screen.waitFor { gallery.rows.size == 3 && "Saved to gallery" in Screen.texts() }
        // Only the first two photos carry live clips, so only they get the .MP.jpg name.
        assertEquals(listOf(true, true, false), names().map { it.endsWith(".MP.jpg") })
        val clip = File("stubs/data/video.mp4").readBytes()
        val motion = gallery.file(1).readBytes()
        // The motion photo must end with the clip's bytes exactly, appended after the picture.
        assertTrue(motion.copyOfRange(motion.size - clip.size, motion.size).contentEquals(clip))
        Screen.tap("Settings")
        // Tapping the setting turns motion photos off for the next save.
        Screen.tap("Motion photos")
        Screen.tap("Download")
        Screen.tap("Save this photo")
        Screen.waitFor { gallery.rows.size == 4 }
        // With the setting off, the new row is a plain .jpg even though the page shown is a live
        // photo.
        assertTrue(names().last().endsWith(".jpg") && !names().last().endsWith(".MP.jpg"))
    }

    @Test
    fun separatePictureAndSoundAreJoinedInSteps() {
        launch(shared = "https://www.youtube.com/watch?v=kLmNoPqRsTu")
        shows("Save video")
        // Robolectric reads no media files: the two downloads' tracks are handed to its extractor.
        val folder = File(app.cacheDir, "item")
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(File(folder, "picture.mp4").path),
            MediaFormat.createVideoFormat("video/avc", 64, 64), ByteArray(4096) { 1 })
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(File(folder, "sound.m4a").path),
            MediaFormat.createAudioFormat("audio/mp4a-latm", 44100, 2), ByteArray(1024) { 2 })
        // Each step's share of the bar: picture up to 60 %, sound to 75 %, the merge after that.
        val steps = mutableMapOf<String, MutableList<Int>>()
        // Each poll records the step and percent of the latest notification. Texts that do not
        // split into four parts are skipped, so plain status notices are ignored.
        Screen.tap("Save video")
        Screen.waitFor {
            text(NowBar.latest).split(" · ").takeIf { it.size == 4 }?.let { (_, _, step, percent) ->
                steps.getOrPut(step) { mutableListOf() } += percent.removeSuffix("%").toInt()
            }
            "Saved to gallery" in Screen.texts()
        }
        // The map keeps insertion order, so this checks that the steps ran in this order, and that
        // there were no others.
        assertEquals(listOf("Picture 1/3", "Sound 2/3", "Merging 3/3"), steps.keys.toList())
        // Every percent reported during a step must stay inside that step's share of the bar.
        assertTrue(steps.getValue("Picture 1/3").all { it <= 60 } && steps.getValue("Sound 2/3").all { it in 60..75 })
        assertTrue(steps.getValue("Merging 3/3").all { it >= 75 })
        // The picture and sound are merged into one gallery row.
        assertEquals(1, gallery.rows.size)
    }

    @Test
    fun withoutKeepCopiesHistoryStaysEmptyAndAutoSaveSavesOnFetch() {
        // The preferences are set before launch so that they are in force from the first fetch.
        Prefs.set(app, Prefs.KEEP_LIBRARY, false)
        Prefs.set(app, Prefs.AUTO_SAVE, true)
        launch(shared = "https://vm.tiktok.com/ZMhvqK2a/")
        shows("Saved to gallery")
        assertEquals(1, gallery.rows.size)
        // With copies off, the library folder exists but holds nothing.
        assertEquals(emptyList<String>(), LibraryStore.root(app).list()!!.toList())
    }
}
