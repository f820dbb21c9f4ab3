/*
 * Drives the app through the four ways a link gets in: typed, pasted from the clipboard, shared as
 * text and opened as a view intent. Each must end on the post's title. It also checks that an
 * unsupported link shows and logs its error, and that a blocked post retries after the verify page
 * loads.
 */
package com.norralor.horizon

import android.content.ClipData
import android.content.ClipboardManager
import com.norralor.horizon.data.LogStore
import com.norralor.horizon.stubs.Browser
import com.norralor.horizon.stubs.Screen
import org.junit.Assert.assertEquals
import org.junit.Test

class FetchJobTest : AppTest() {
    @Test
    fun typedPastedSharedAndOpenedLinksShowTheirPost() {
        launch()
        Screen.type("https://vm.tiktok.com/ZMhvqP7b/")
        Screen.tap("Get")
        shows("Three colours, one post")
        app.getSystemService(ClipboardManager::class.java)
            .setPrimaryClip(ClipData.newPlainText("", "look https://x.com/standin_pics/status/1790000000000000002"))
        Screen.tap("Paste")
        shows("Two photos")
        // newIntent hands the share to the running activity rather than starting a new one, with
        // words around the link.
        controller.newIntent(intent(shared = "【替身视频】 https://v.douyin.com/iRNBho6u/"))
        shows("海边的日落 #旅行")
        controller.newIntent(intent(opened = "https://www.youtube.com/shorts/kLmNoPqRsTu"))
        shows("A short")
    }

    @Test
    fun anUnsupportedLinkShowsItsErrorAndLogsIt() {
        launch(shared = "https://example.com/p/1")
        shows(app.getString(R.string.err_unsupported))
        // The log entry's context is "Get · " followed by the link exactly as it was shared.
        assertEquals("Get · https://example.com/p/1", LogStore.load(app).first().context)
    }

    @Test
    fun aBlockedPostOpensVerifyWhoseRetryImportsTheCookiesAndFetchesAgain() {
        launch(shared = "https://v.douyin.com/iRNBq9Zc/")
        shows("Complete the check on the page, then tap Retry.")
        // The page is loaded in the verify web view before Retry, so that the retry has cookies to
        // import.
        Browser.load(Screen.webView())
        Screen.tap("Retry")
        shows("验证之后才能看")
    }
}
