package com.norralor.horizon.net

import android.content.Context
import com.norralor.horizon.R
import com.norralor.horizon.data.Prefs
import com.norralor.horizon.model.DetailedError
import com.norralor.horizon.model.FetchError
import com.norralor.horizon.model.Platform
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import org.json.JSONObject

object Subtitles {
    /** The subtitle languages the user can choose from, as language code to display name. */
    val languages = listOf("en" to "English", "zh" to "中文", "es" to "Español")

    /**
     * The URL (in json3 format) of the caption track to burn into the picture when the user opted in and the video offers the chosen
     * language, otherwise null. Manual captions outrank auto-generated ones, and simplified Chinese tracks get a small bonus.
     */
    fun track(context: Context, info: JSONObject): String? {
        if (!Prefs.on(context, Prefs.BURN_SUBTITLES)) return null
        val language = Prefs.subtitleLanguage(context)
        val list = info.obj("captions")
            ?.obj("playerCaptionsTracklistRenderer")
            ?.arr("captionTracks")
            ?.objects()
            .orEmpty()
            .filter { track ->      // zh-Hant-HK etc. carry the language as the prefix
                val code = track.str("languageCode").orEmpty().lowercase()
                code == language || code.startsWith("$language-")
            }
        // Manual tracks score 2 and asr tracks 0, plus 1 for simplified Chinese codes. So a manual
        // zh-TW track (2) beats an asr zh-Hans one (1). On ties, the first listed track wins.
        val best = list.maxByOrNull { track ->
            val code = track.str("languageCode").orEmpty().lowercase()
            (if (track.str("kind") == "asr") 0 else 2) +
                (if (code in setOf("zh-hans", "zh-cn", "zh-sg", "zh")) 1 else 0)
        } ?: return null
        // Returns null when baseUrl is missing or isn't a parseable URL.
        val url = Web.https(best.str("baseUrl"))?.toHttpUrlOrNull() ?: return null
        // Any existing fmt parameter is dropped so the URL carries exactly one fmt=json3.
        return url.newBuilder().removeAllQueryParameters("fmt").addQueryParameter("fmt", "json3").build().toString()
    }

    /** Downloads a json3 caption track and turns it into sorted, non-overlapping cues. */
    suspend fun load(url: String): List<Cue> {
        val data = runCatching { JSONObject(Web.page(url, Platform.YOUTUBE).body) }.getOrNull()
            ?: throw DetailedError(FetchError(R.string.err_not_found), "YouTube subtitles: the track didn't come back as JSON.")
        val cues = mutableListOf<Cue>()
        for (event in data.arr("events")?.objects().orEmpty()) {
            if (!event.has("tStartMs")) continue   // events without a start time are skipped
            val start = event.optLong("tStartMs")
            // A missing dDurationMs reads as 0, so such events are dropped below.
            val duration = event.optLong("dDurationMs")
            val text = event.arr("segs")?.objects()
                .orEmpty().joinToString("") { it.optString("utf8") }.trim()
            if (text.isEmpty() || duration <= 0) continue
            // Milliseconds become microseconds: tStartMs 1500 gives startUs 1_500_000.
            cues += Cue(start * 1_000L, (start + duration) * 1_000L, text)
        }
        val ordered = cues.sortedBy { it.startUs }
        // Each cue ends no later than the next one starts.
        return ordered.mapIndexed { index, cue ->
            val end = ordered.getOrNull(index + 1)?.startUs ?: cue.endUs
            // A 1s–4s cue followed by one at 3s is trimmed to 1s–3s. A cue sharing its start with
            // the next one ends up zero-length and is filtered out.
            cue.copy(endUs = end.coerceAtMost(cue.endUs).coerceAtLeast(cue.startUs))
        }.filter { it.endUs > it.startUs }
    }
}
