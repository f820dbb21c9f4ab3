/*
 * Checks the Settings pages for services. Signing in through the web view shows the account and
 * exactly one "Signed in", and signing out asks first. Bilibili's higher quality unlocks only
 * after sign-in, and YouTube's quality cap and caption language are stored in Prefs.
 */
package com.norralor.horizon

import com.norralor.horizon.data.Prefs
import com.norralor.horizon.stubs.Browser
import com.norralor.horizon.stubs.Screen
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class ServicesTest : AppTest() {
    /**
     * Opens the service page, signs in by loading the web view, returns to check the signed-in
     * mark, then signs out through the confirmation and goes back.
     */
    private fun signInAndOut(service: String, account: String) {
        Screen.tap(service)
        Screen.tap("Sign in to $service")
        Browser.load(Screen.webView())
        shows(account)
        activity.onBackPressedDispatcher.onBackPressed()
        Screen.idle()
        // Only the service just used may show as signed in.
        assertEquals(1, Screen.texts().count { it == "Signed in" })
        Screen.tap(service)
        Screen.tap("Sign out of $service")
        shows("Sign out of $service?")
        // The dialog's confirm button has the same label as the row that opened it, so this second
        // tap confirms the sign-out.
        Screen.tap("Sign out of $service")
        shows("Sign in to $service")
        activity.onBackPressedDispatcher.onBackPressed()
    }

    @Test
    fun eachServiceSignsInShowsItsAccountAndSignsOut() {
        launch()
        Screen.tap("Settings")
        signInAndOut("YouTube", "Stand-in Viewer")
        signInAndOut("Instagram", "standin.gram")
        Screen.tap("Bilibili")
        // The 1080P choice stays disabled until the account is signed in.
        assertFalse(Screen.enabled("1080P"))
        Screen.tap("Sign in to Bilibili")
        Browser.load(Screen.webView())
        shows("替身用户")
        assertTrue(Screen.enabled("1080P"))
        Screen.tap("720P")
        // Choosing 720P stores the value 64, not 720.
        assertEquals(64, Prefs.bilibiliQuality(app))
    }

    @Test
    fun youTubeQualityCapAndCaptions() {
        launch()
        Screen.tap("Settings")
        Screen.tap("YouTube")
        Screen.tap("720p")
        assertEquals(720, Prefs.youTubeQuality(app))
        // The caption language stays disabled until burning in captions is turned on.
        assertFalse(Screen.enabled("中文"))
        Screen.tap("Burn in captions")
        Screen.tap("中文")
        assertTrue(Prefs.on(app, Prefs.BURN_SUBTITLES))
        assertEquals("zh", Prefs.subtitleLanguage(app))
    }
}
