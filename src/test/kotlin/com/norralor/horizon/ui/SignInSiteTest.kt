/*
 * Checks the sign-in URL SignInSite builds for each language and which URLs count as landed.
 */
package com.norralor.horizon.ui

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SignInSiteTest {
    @Test
    fun bilibiliAsksForTheLanguageAndTheOthersLoadTheirPage() {
        assertEquals("https://passport.bilibili.com/login?gourl=https%3A%2F%2Fwww.bilibili.com%2F",
            SignInSite.BILIBILI.url("zh-Hans"))
        // For any language other than zh-Hans, the return path gains the language, and the query
        // adds site=OVERSEAS and lang.
        assertEquals("https://passport.bilibili.com/login?gourl=https%3A%2F%2Fwww.bilibili.com%2Fes&site=OVERSEAS&lang=es",
            SignInSite.BILIBILI.url("es"))
        // Instagram's URL ignores the language.
        assertEquals("https://www.instagram.com/accounts/login/", SignInSite.INSTAGRAM.url("es"))
    }

    @Test
    fun landedOnlyOnTheSitesOwnHost() {
        assertTrue(SignInSite.YOUTUBE.landed("https://m.youtube.com/"))
        // A Google sign-in URL whose continue parameter points to YouTube still does not count as
        // landed; only YouTube's own host does.
        assertFalse(SignInSite.YOUTUBE.landed("https://accounts.google.com/ServiceLogin?continue=https%3A%2F%2Fwww.youtube.com%2F"))
        // A null URL never counts as landed.
        assertFalse(SignInSite.BILIBILI.landed(null))
    }
}
