// Stands in for YouTube: iframe_api, the player script base.js, innertube's player and account_menu, caption tracks,
// the googlevideo streams and the Google sign-in at accounts.google.com (data: youtube.json).
package com.norralor.horizon.stubs

import com.norralor.horizon.net.objects
import okhttp3.mockwebserver.MockResponse
import org.json.JSONArray
import org.json.JSONObject

/**
 * Answers YouTube's paths from youtube.json: player gives each format's URL with a signature,
 * either plain or inside a signatureCipher whose s is that signature with base.js's transform
 * undone, and stream gives 403 unless the sig matches; a blocked post needs the SAPISID cookie
 * check plus a SAPISIDHASH Authorization header.
 */
object YouTube {
    val data = Data("youtube")

    /** The player's signature transform, as calls of its helper object: rV reverses, sW swaps with n, sP drops the first n. */
    private val steps = listOf("sW" to 7, "rV" to 0, "sP" to 3, "sW" to 31, "rV" to 0, "sP" to 1)

    fun answer(call: Call): MockResponse {
        val player = data.root.getString("player")
        return when (call.path) {
            "/ServiceLogin" -> signInPage("www.youtube.com", call.query("continue") ?: "https://www.youtube.com/")
            "/iframe_api" -> script("var scriptUrl = 'https:\\/\\/www.youtube.com\\/s\\/player\\/$player\\/www-widgetapi.vflset\\/www-widgetapi.js';" +
                "window['yt_embedsEnableIframeApiSendFullEmbedUrl'] = true;")
            "/s/player/$player/player_ias.vflset/en_US/base.js" -> script(baseJs())
            "/youtubei/v1/player" -> player(call)
            "/youtubei/v1/account/account_menu" -> json(menu(call))
            "/api/timedtext" -> captions(call)
            else -> if (call.path.startsWith("/s/player/")) notFound() else page("YouTube")
        }
    }

    /** A googlevideo stream: only with the signature the player's transform gives. */
    fun stream(call: Call): MockResponse {
        val id = call.query("id").orEmpty()
        val itag = call.query("itag")?.toIntOrNull() ?: 0
        return if (data.post(id) == null || call.query("sig") != signature(id, itag)) MockResponse().setResponseCode(403)
        else Media.answer(call)
    }

    private fun script(code: String) = MockResponse().setHeader("Content-Type", "text/javascript; charset=utf-8").setBody(code)

    private fun baseJs() = """var _yt_player={};(function(g){var window=this;
        |var Xq={rV:function(a){a.reverse()},
        |sW:function(a,b){var c=a[0];a[0]=a[b%a.length];a[b%a.length]=c},
        |sP:function(a,b){a.splice(0,b)}};
        |g.Kz=function(a){a=a.split("");${steps.joinToString("") { (op, n) -> "Xq.$op(a,$n);" }}return a.join("")};
        |g.config={signatureTimestamp:${data.root.getInt("signatureTimestamp")},host:"https://www.youtube.com"};
        |})(_yt_player);
        |""".trimMargin()

    private fun signature(id: String, itag: Int) = "AOq0QJ8wRAIg$id$itag" + "%08X".format("$id/$itag".hashCode())

    /** The cipher's `s`: the signature with the transform undone, step by step from the last. */
    private fun scramble(signature: String): String {
        val chars = signature.toMutableList()
        for ((op, n) in steps.reversed()) when (op) {
            "rV" -> chars.reverse()
            "sW" -> { val i = n % chars.size; chars[0] = chars[i].also { chars[i] = chars[0] } }
            "sP" -> chars.addAll(0, List(n) { 'A' + it })
        }
        return chars.joinToString("")
    }

    private fun signedIn(call: Call) =
        data.signedIn(call, "SAPISID") && call.request.getHeader("Authorization")?.startsWith("SAPISIDHASH ") == true

    private fun status(status: String, reason: String) =
        JSONObject().put("responseContext", JSONObject()).put("playabilityStatus", JSONObject().put("status", status).put("reason", reason))

    private fun player(call: Call): MockResponse {
        val id = JSONObject(call.request.body.readUtf8()).optString("videoId")
        val post = data.post(id) ?: return json(status("ERROR", "This video is unavailable"))
        if (post.blocked && !signedIn(call)) return json(status("LOGIN_REQUIRED", "Sign in to confirm you’re not a bot"))
        val formats = post.getJSONArray("formats").objects().map { f ->
            val itag = f.getInt("itag")
            val codec = f.getString("codec")
            val audio = codec.startsWith("mp4a") || codec == "opus"
            val type = (if (audio) "audio/" else "video/") + (if (codec == "vp9" || codec == "opus") "webm" else "mp4")
            val url = "https://rr4---sn-standin.googlevideo.com/videoplayback?expire=1900000000&id=$id&itag=$itag&mime=${enc(type)}"
            JSONObject().put("itag", itag).put("mimeType", "$type; codecs=\"$codec\"").put("approxDurationMs", "1000").apply {
                // Bitrate, width and quality label come from the codec or height alone here, and
                // approxDurationMs is always 1000, where YouTube reports each stream's own values.
                if (audio) put("bitrate", if (codec == "opus") 140000 else 130000).put("audioQuality", "AUDIO_QUALITY_MEDIUM")
                else f.getInt("height").let { put("bitrate", it * 2000).put("width", it * 16 / 9).put("height", it).put("qualityLabel", "${it}p") }
                if (f.optBoolean("cipher")) put("signatureCipher", "s=${enc(scramble(signature(id, itag)))}&sp=sig&url=${enc(url)}")
                else put("url", "$url&sig=${signature(id, itag)}")
            }
        }
        val tracks = post.optJSONObject("captions")?.keys()?.asSequence().orEmpty().map { lang ->
            JSONObject().put("baseUrl", "https://www.youtube.com/api/timedtext?v=$id&ei=standin&caps=asr&lang=$lang&fmt=srv3")
                .put("name", JSONObject().put("simpleText", lang)).put("vssId", ".$lang").put("languageCode", lang)
        }.toList()
        return json(status("OK", "").put("streamingData", JSONObject().put("expiresInSeconds", "21540").put("adaptiveFormats", JSONArray(formats)))
            .put("videoDetails", JSONObject().put("videoId", id).put("title", post.getString("title")).put("lengthSeconds", "1")
                .put("author", post.getString("author")).put("shortDescription", post.getString("caption"))
                .put("thumbnail", JSONObject().put("thumbnails", JSONArray(listOf(480, 1280).map {
                    JSONObject().put("url", "https://i.ytimg.com/vi/$id/${if (it == 480) "hqdefault" else "maxresdefault"}.jpg").put("width", it)
                }))))
            .put("captions", JSONObject().put("playerCaptionsTracklistRenderer", JSONObject().put("captionTracks", JSONArray(tracks)))))
    }

    private fun captions(call: Call): MockResponse {
        val cues = data.post(call.query("v"))?.optJSONObject("captions")?.optJSONArray(call.query("lang").orEmpty()) ?: return notFound()
        val events = (0 until cues.length()).map { cues.getJSONArray(it) }.map {
            JSONObject().put("tStartMs", it.getInt(0)).put("dDurationMs", it.getInt(1))
                .put("segs", JSONArray(listOf(JSONObject().put("utf8", it.getString(2)))))
        }
        return json(JSONObject().put("wireMagic", "pb3").put("events", JSONArray(events)))
    }

    /** account_menu: the signed-in account's header, or a menu without one. */
    private fun menu(call: Call): JSONObject {
        // Signed out, the reply holds only an empty responseContext and no actions.
        if (!signedIn(call)) return JSONObject().put("responseContext", JSONObject())
        val account = data.account
        val header = JSONObject().put("accountName", JSONObject().put("simpleText", account.getString("name")))
            .put("channelHandle", JSONObject().put("simpleText", account.getString("handle")))
            .put("accountPhoto", JSONObject().put("thumbnails", JSONArray(listOf(JSONObject().put("url", account.getString("photo"))))))
        return JSONObject().put("actions", JSONArray(listOf(JSONObject().put("openPopupAction", JSONObject().put("popup",
            JSONObject().put("multiPageMenuRenderer", JSONObject().put("header", JSONObject().put("activeAccountHeaderRenderer", header))))))))
    }
}
