/*
 * Checks the first screen: the Download tab's paste controls and the three tabs. It then checks
 * that choosing the Material tab-bar style in Settings moves the bar to the screen's left edge
 * while the tabs still switch.
 */
package com.norralor.horizon

import com.norralor.horizon.stubs.Screen
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class StartTest : AppTest() {
    @Test
    fun opensOnDownloadWithThreeTabsInEitherBar() {
        launch()
        assertTrue(Screen.texts().containsAll(listOf("Paste a link", "Paste", "Get", "Download", "History", "Settings")))
        Screen.tap("History")
        shows("Nothing saved yet")
        Screen.tap("Settings")
        shows("Tab bar".uppercase())
        // The glass bar floats inset from the screen's edges; the Material bar spans it.
        assertTrue(Screen.bounds("Download").left > 20f)
        Screen.tap("Material")
        // The left edge must be 0, within 1 pixel.
        assertEquals(0f, Screen.bounds("Download").left, 1f)
        Screen.tap("Download")
        shows("Paste a link")
    }
}
