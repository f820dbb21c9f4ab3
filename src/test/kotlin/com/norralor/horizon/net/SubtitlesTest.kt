/*
 * Tests YouTube caption handling. Subtitles.track picks a caption URL from the player info's track
 * list according to the subtitle-language and burn preferences. Subtitles.load turns a json3 event
 * list into sorted, non-overlapping cues. info builds that player JSON from raw track objects.
 */
package com.norralor.horizon.net

import com.norralor.horizon.data.Prefs
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SubtitlesTest {
    private val context = RuntimeEnvironment.getApplication()

    private fun info(vararg tracks: String) = JSONObject(
        """{"captions":{"playerCaptionsTracklistRenderer":{"captionTracks":[${tracks.joinToString()}]}}}""",
    )

    @Test
    fun trackPrefersManualThenSimplifiedChineseOnlyWhenBurningIsOn() {
        val tracks = info(
            """{"languageCode":"zh-Hans","kind":"asr","baseUrl":"https://www.youtube.com/api/timedtext?v=1&lang=zh-Hans"}""",
            """{"languageCode":"zh-TW","baseUrl":"//www.youtube.com/api/timedtext?v=1&lang=zh-TW&fmt=srv3"}""",
            """{"languageCode":"en","baseUrl":"https://www.youtube.com/api/timedtext?v=1&lang=en"}""",
        )
        Prefs.setSubtitleLanguage(context, "zh")
        // With burning off, no track is picked even though zh tracks exist.
        assertNull(Subtitles.track(context, tracks))
        Prefs.set(context, Prefs.BURN_SUBTITLES, true)
        // The manual zh-TW track beats the automatic zh-Hans one; its protocol-relative URL gains
        // https, and fmt=srv3 becomes fmt=json3.
        assertEquals("https://www.youtube.com/api/timedtext?v=1&lang=zh-TW&fmt=json3", Subtitles.track(context, tracks))
        Prefs.setSubtitleLanguage(context, "es")
        // There is no es track and no fallback to en, so the result is null.
        assertNull(Subtitles.track(context, tracks))
    }

    @Test
    fun loadSortsAndTrimsOverlappingCues() = runBlocking {
        val server = MockWebServer()
        server.enqueue(MockResponse().setBody("""{"events":[
            {"tStartMs":3000,"dDurationMs":2000,"segs":[{"utf8":"two"}]},
            {"tStartMs":1000,"dDurationMs":3000,"segs":[{"utf8":"o"},{"utf8":"ne "}]},
            {"tStartMs":3000,"dDurationMs":500,"segs":[{"utf8":"same start"}]},
            {"tStartMs":6000,"segs":[{"utf8":"no duration"}]},
            {"dDurationMs":500,"segs":[{"utf8":"no start"}]}]}"""))
        // Cue times are the events' milliseconds multiplied by 1000; the segments "o" and "ne "
        // are joined and trimmed to "one".
        val cues = Subtitles.load(server.url("/captions").toString())
        server.shutdown()
        // "one" would end at 4000 ms but is cut at 3000 ms, where the next cue starts. Of the two
        // cues at 3000 ms, only "same start" survives, and the events missing a start or a
        // duration are dropped, leaving two cues.
        assertEquals(listOf(Cue(1_000_000, 3_000_000, "one"), Cue(3_000_000, 3_500_000, "same start")), cues.take(2))
        assertEquals(2, cues.size)
    }
}
