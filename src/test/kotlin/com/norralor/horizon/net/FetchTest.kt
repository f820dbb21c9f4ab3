/*
 * Fetches links through MediaFetcher as if they were pasted or shared. setUp runs StandIn.start()
 * and gives YouTubeTV the application context before each test. fetch blocks on the suspend call.
 * failure reduces an exception to its FetchError's string resource, unwrapping DetailedError, so
 * tests compare resource ids. Tests that need an account first call signIn and save the session it
 * returns to that platform's account store.
 */
package com.norralor.horizon.net

import android.webkit.WebView
import android.webkit.WebViewClient
import com.norralor.horizon.R
import com.norralor.horizon.data.Prefs
import com.norralor.horizon.model.DetailedError
import com.norralor.horizon.model.FetchError
import com.norralor.horizon.model.Kind
import com.norralor.horizon.model.Platform
import com.norralor.horizon.stubs.Browser
import com.norralor.horizon.stubs.StandIn
import com.norralor.horizon.ui.SignInSite
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Links of the stand-in's data, fetched through MediaFetcher as if pasted or shared. */
@RunWith(RobolectricTestRunner::class)
class FetchTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before fun setUp() {
        StandIn.start()
        YouTubeTV.context = app
    }

    private fun fetch(input: String) = runBlocking { MediaFetcher.fetch(input) }

    /**
     * Returns 0 when the fetch succeeds; an exception that is neither a FetchError nor a
     * DetailedError wrapping one fails the cast.
     */
    private fun failure(input: String): Int = try {
        fetch(input); 0
    } catch (e: Exception) {
        ((e as? DetailedError)?.error ?: e).let { (it as FetchError).res }
    }

    @Test fun tiktok() {
        // The link is found inside the surrounding share text and hashtag.
        val video = fetch("Watch this https://vm.tiktok.com/ZMhvqK2a/ #timelapse")
        assertEquals("@standin.clips", video.author)
        assertTrue(video.isVideo)
        assertEquals(3, fetch("https://www.tiktok.com/@standin.photos/photo/7350811234567890123").photos.size)
    }

    @Test fun douyin() {
        val post = fetch("【替身相册】两张实况照片 https://v.douyin.com/iRNBkP2x/ 复制此链接，打开Dou音搜索")
        assertEquals("替身相册", post.author)
        // Only the first two of the three photos carry a motion clip.
        assertEquals(listOf(true, true, false), post.photos.map { it.motion != null })
        assertTrue(fetch("https://www.douyin.com/video/7345678901234567890").isVideo)
    }

    @Test fun x() {
        val quote = fetch("https://t.co/Mn90Op12Qr") // quotes the two-photo post
        assertEquals("@standin_pics", quote.author)
        assertEquals(2, quote.photos.size)
        // The ?s=20 query does not stop the status from being fetched.
        assertTrue(fetch("https://x.com/standin_news/status/1790000000000000001?s=20").isVideo)
    }

    /** Signs in as the stand-in's account through the site's page, as SignInDialog does. */
    private fun signIn(site: SignInSite): Map<String, String> {
        var session: Map<String, String>? = null
        val view = WebView(app).apply {
            webViewClient = object : WebViewClient() {
                override fun onPageFinished(view: WebView, url: String?) {
                    // Every finished page is checked, so pages before the landing page are
                    // skipped; a landed page with no session leaves the value unchanged.
                    if (site.landed(url)) site.session()?.let { session = it }
                }
            }
            site.prepare("en")
            loadUrl(site.url("en"))
        }
        Browser.load(view)
        // If no page landed with a session, the !! fails the test.
        return session!!
    }

    @Test fun bilibili() {
        assertNull(fetch("【替身视频】 https://b23.tv/xYz12Ab").audio) // signed out: one progressive file
        BilibiliAccount.save(app, signIn(SignInSite.BILIBILI))
        val part = fetch("https://www.bilibili.com/video/BV1Mp4y1B8Qc?p=2")
        assertEquals("分P视频 · 下", part.title)
        assertNotNull(part.audio) // signed in: DASH picture and sound
        assertEquals("替身用户", runBlocking { AccountProfile.load(app, Platform.BILIBILI) }?.name)
    }

    @Test fun bilibiliClampsThePartAndTakesH264AtTheHighestQualityWithinTheCap() {
        BilibiliAccount.save(app, signIn(SignInSite.BILIBILI))
        // p=9 gives the same title as p=2 in the previous test, so an out-of-range part number is
        // clamped.
        assertEquals("分P视频 · 下", fetch("https://www.bilibili.com/video/BV1Mp4y1B8Qc?p=9").title)
        // Going by the track names in the Bilibili object, picture-80-7 is quality 80 with codec
        // id 7, the avc1 track.
        assertTrue((fetch("https://b23.tv/xYz12Ab").kind as Kind.Video).url.contains("picture-80-7."))
        Prefs.setBilibiliQuality(app, 64)
        // Lowering the quality cap to 64 selects the 64 track.
        assertTrue((fetch("https://b23.tv/xYz12Ab").kind as Kind.Video).url.contains("picture-64-7."))
    }

    @Test fun instagramFallsBackToTheSignedInAccount() {
        val private = "https://www.instagram.com/p/C4aBcDeFgHi/"
        // Before sign-in, the failure must be the sign-in error, not a generic one.
        assertEquals(R.string.err_instagram_sign_in, failure(private))
        InstagramAccount.save(app, signIn(SignInSite.INSTAGRAM))
        // viaAccount shows the saved Instagram session was used.
        assertTrue(fetch(private).viaAccount)
    }

    @Test fun xRetriesWithTheFallbackTokenAfterA404() {
        // Getting this caption shows the request was retried with the fallback token after the
        // first one failed with a 404.
        assertEquals("Only the fallback token", fetch("https://x.com/standin_old/status/1790000000000000005").caption)
    }

    @Test fun instagram() {
        val reel = fetch("https://www.instagram.com/share/BAx3Yz4Cd/")
        assertEquals("@standin.reels", reel.author)
        assertTrue(reel.isVideo)
        assertEquals(2, fetch("https://www.instagram.com/p/C3aBcDeFgHi/?igsh=abc").photos.size) // from the embed page
    }

    @Test fun youtube() {
        val video = fetch("https://youtu.be/aBcDeFgHiJk?si=standin")
        assertEquals("Stand-in Channel", video.author)
        // Both chosen formats are ciphered: their streams answer only when the signature was deciphered right.
        for (url in listOf((video.kind as Kind.Video).url, video.audio!!))
            Web.noCookies.newCall(Web.request(url, Platform.YOUTUBE)).execute().use { assertEquals(200, it.code) }
    }

    @Test fun notFound() {
        // An id absent from the data maps to err_not_found.
        assertEquals(R.string.err_not_found, failure("https://www.youtube.com/watch?v=nOtInTheDat"))
    }

    @Test fun blockedThenVerified() {
        val link = "https://v.douyin.com/iRNBq9Zc/"
        assertEquals(R.string.err_blocked, failure(link))
        val verification = MediaFetcher.verification(link)
        val view = WebView(app).apply { webViewClient = WebViewClient(); loadUrl(verification.url) }
        Browser.load(view)
        // Cookies the WebView received on the verification page are taken in for that platform, so
        // the next fetch of the same link gets through.
        Web.importBrowserCookies(verification.platform)
        assertEquals("替身验证", fetch(link).author)
    }
}
