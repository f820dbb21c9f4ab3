package com.norralor.horizon.net

import com.norralor.horizon.R
import com.norralor.horizon.model.FetchError
import com.norralor.horizon.model.Kind
import com.norralor.horizon.model.MediaItem
import com.norralor.horizon.model.Platform
import com.norralor.horizon.save.Codecs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import org.json.JSONObject
import java.net.URI
import java.util.concurrent.CancellationException

/** Bilibili: resolves a video page to a playable MediaItem. */
object BilibiliParser {
    suspend fun fetch(url: String): MediaItem {
        // Short b23.tv / bili2233 links expose the real BV id in the final URL.
        val host = runCatching { URI(url).host?.lowercase() }.getOrNull().orEmpty()
        val resolved =
            if (host.endsWith("b23.tv") || host.endsWith("bili2233.cn")) {
                Web.page(url, Platform.BILIBILI).url
            } else {
                url
            }
        val key =
            Regex("BV[0-9A-Za-z]{10}").find(resolved)?.value?.let { "bvid=$it" }
                ?: Regex("/av(\\d+)").find(resolved)?.let { "aid=${it.groupValues[1]}" }
                ?: throw FetchError(R.string.err_not_found)

        val view = api("https://api.bilibili.com/x/web-interface/view?$key")
        val bvid = view.str("bvid") ?: throw FetchError(R.string.err_not_found)
        val pages = view.arr("pages")?.objects().orEmpty()
        if (pages.isEmpty()) throw FetchError(R.string.err_not_found)

        // URL-specified `?p=N` part if present, otherwise the first part.
        // Out-of-range parts are clamped, so p=0 picks the first part and p=9 on a three-part
        // video picks the third; the id and source URL name the part picked.
        val p = (Regex("[?&]p=(\\d+)").find(resolved)?.groupValues?.get(1)?.toIntOrNull() ?: 1).coerceIn(1, pages.size)
        val page = pages[p - 1]
        val cid = page.optLong("cid").takeIf { it > 0 } ?: throw FetchError(R.string.err_not_found)

        // Signed-in: ask for DASH streams (needs account). Signed-out or any failure falls
        // through to the anonymous progressive stream.
        val signed =
            try {
                signedInStreams(bvid = bvid, cid = cid)
            } catch (e: CancellationException) {
                // Rethrown so that cancelling the coroutine stops the fetch instead of being
                // swallowed as a fallback to the anonymous stream.
                throw e
            } catch (e: Exception) {
                null
            }
        val (video, audio) =
            signed ?: run {
                val play =
                    api("https://api.bilibili.com/x/player/playurl?bvid=$bvid&cid=$cid&qn=64&fnval=1&platform=html5&high_quality=1")
                val durl = play.arr("durl")?.optJSONObject(0)?.str("url")
                // The progressive stream carries its own audio, so audio is null here and the item
                // is marked non-DASH.
                Web.https(durl)?.let { it to null } ?: throw FetchError(R.string.err_blocked)
            }

        // Single-part videos get no -p suffix in the id or source URL.
        val multi = pages.size > 1
        val baseTitle = view.str("title").orEmpty()
        val part = if (multi) page.str("part").orEmpty() else ""
        return MediaItem(
            id = "bili$bvid${if (multi) "-p$p" else ""}",
            platform = Platform.BILIBILI,
            source = "https://www.bilibili.com/video/$bvid${if (multi) "?p=$p" else ""}",
            author = view.obj("owner")?.str("name") ?: "Bilibili",
            caption = view.str("desc").orEmpty(),
            cover = Web.https(view.str("pic")),
            kind = Kind.Video(video),
            audio = audio,
            title = if (part.isNotEmpty()) "$baseTitle · $part" else baseTitle,
        )
    }

    /**
     * Best-matching DASH video + audio for a signed-in account, as reachable URLs
     * (primary, then backup mirrors). Rejects codecs without a rank, prefers the highest
     * quality up to the configured cap, and needs both a reachable video and a reachable
     * audio stream. Null → anonymous fallback.
     */
    private suspend fun signedInStreams(bvid: String, cid: Long): Pair<String, String>? {
        val ctx = YouTubeTV.context
        // Without a stored cookie there is nothing to sign in with, so the anonymous path is used.
        val cookie = BilibiliAccount.cookieHeader(ctx) ?: return null
        val maxQuality = BilibiliAccount.quality(ctx)
        val playUrl =
            "https://api.bilibili.com/x/player/playurl" +
                "?bvid=$bvid&cid=$cid&qn=$maxQuality&fnval=4048&fnver=0&fourk=1"
        val dash = api(playUrl, cookie).obj("dash") ?: return null

        val video =
            dash.arr("video")?.objects().orEmpty()
                .filter { it.optInt("id") <= maxQuality && it.optInt("id") != 125 && it.optInt("id") != 126 }
                .filter { codecRank(it) >= 0 }
                .maxWithOrNull(compareBy({ it.optInt("id") }, { codecRank(it) }))
                ?: return null
        val audio =
            dash.arr("audio")?.objects().orEmpty().maxByOrNull { it.optInt("bandwidth") } ?: return null

        // Verify both stream sets are reachable (any mirror) before committing.
        val videoUrl = reachable(mirrors(video)) ?: return null
        // Both streams are required; an unreachable audio track discards a good video and falls
        // back to the progressive stream.
        val audioUrl = reachable(mirrors(audio)) ?: return null
        return videoUrl to audioUrl
    }

    private fun codecRank(track: JSONObject): Int =
        when (track.optInt("codecid")) {
            7 -> 3 // H.264
            12 -> 1 // HEVC
            // When Codecs.av1 is false this yields -1, and the rank filter above drops every AV1
            // track.
            13 -> if (Codecs.av1) 2 else -1 // AV1
            else -> -1
        }

    /** All HTTPS URLs for a track: the primary plus its backup mirrors, in order. */
    private fun mirrors(track: JSONObject): List<String> {
        // Both camelCase and snake_case key spellings are accepted.
        val backups = (track.arr("backupUrl") ?: track.arr("backup_url"))?.strings().orEmpty()
        val all =
            listOf(track.str("baseUrl") ?: track.str("base_url")).plus(backups)
                .mapNotNull { Web.https(it) }
        // When a upos-* host is present, also try the same path on fixed mirror hosts.
        val upos = all.firstNotNullOfOrNull { u ->
            u.toHttpUrlOrNull()?.takeIf { it.host.startsWith("upos-") }
        }
        val extra = upos?.let { base ->
            listOf(
                "upos-sz-mirrorali.bilivideo.com",
                "upos-sz-mirrorcos.bilivideo.com",
                "upos-sz-mirror08c.bilivideo.com",
            ).map { h -> base.newBuilder().host(h).build().toString() }
        }.orEmpty()
        // distinct keeps first occurrences, so the primary URL stays first and rehosted URLs that
        // already appear are dropped.
        return (all + extra).distinct()
    }

    /** The first mirror whose Range request the CDN answers successfully. */
    private suspend fun reachable(urls: List<String>): String? =
        withContext(Dispatchers.IO) {
            urls.firstOrNull { u ->
                runCatching {
                    // A one-byte range probes the mirror without downloading the stream; any
                    // exception counts as unreachable.
                    val req =
                        Web.request(u, Platform.BILIBILI)
                            .newBuilder().header("Range", "bytes=0-0").build()
                    Web.quick.newCall(req).execute().use { it.isSuccessful }
                }.getOrDefault(false)
            }
        }

    private suspend fun api(url: String, cookie: String? = null): JSONObject {
        val body =
            if (cookie == null) Web.page(url, Platform.BILIBILI).body
            else Web.pageWithCookie(url, Platform.BILIBILI, cookie)
        // A body that is not JSON is treated as blocked.
        val root = runCatching { JSONObject(body) }.getOrNull() ?: throw FetchError(R.string.err_blocked)
        val code = root.optInt("code", -1)
        return when {
            // Success without a data object still reads as not found, not blocked.
            code == 0 -> root.obj("data") ?: throw FetchError(R.string.err_not_found)
            // -404, 62002 and 62004 all read as "not found" rather than blocked.
            code == -404 || code == 62002 || code == 62004 -> throw FetchError(R.string.err_not_found)
            else -> throw FetchError(R.string.err_blocked)
        }
    }
}
