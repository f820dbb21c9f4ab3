// Stands in for X: t.co short links, x.com status pages and cdn.syndication.twimg.com's tweet-result JSON (data: x.json).
package com.norralor.horizon.stubs

import okhttp3.mockwebserver.MockResponse
import org.json.JSONArray
import org.json.JSONObject

object X {
    private val data = Data("x")

    fun answer(call: Call): MockResponse = when (call.host) {
        "t.co" -> data.find("tco", call.url.pathSegments.first())
            ?.let { (id, post) -> redirect("https://x.com/${post.getString("author")}/status/$id", 301) } ?: notFound()
        "cdn.syndication.twimg.com" -> {
            val id = call.query("id")
            val post = data.post(id)
            // An unknown tweet is a 404 with an empty body, and so is a token other than the one the data gives a post.
            if (call.path != "/tweet-result" || post == null || post.optString("token", call.query("token")!!) != call.query("token"))
                MockResponse().setResponseCode(404)
            else json(tweet(id!!, post))
        }
        else -> page("X")
    }

    private fun tweet(id: String, post: JSONObject): JSONObject {
        // A post the data marks blocked (age-restricted, protected) comes as a tombstone.
        if (post.blocked) return JSONObject().put("__typename", "TweetTombstone")
            .put("tombstone", JSONObject().put("text", JSONObject().put("text", "You’re unable to view this Post.")))
        val author = post.getString("author")
        val media = post.media().mapIndexed { i, it ->
            if (it.getString("kind") == "photo") JSONObject().put("type", "photo")
                .put("media_url_https", "https://pbs.twimg.com/media/${it.getString("name")}.jpg")
                .put("original_info", JSONObject().put("width", 96).put("height", 128))
            else {
                val base = "https://video.twimg.com/ext_tw_video/$id$i/pu"
                val variants = listOf(
                    JSONObject().put("content_type", "application/x-mpegURL").put("url", "$base/pl/playlist.m3u8?tag=12"),
                    JSONObject().put("bitrate", 256000).put("content_type", "video/mp4").put("url", "$base/vid/avc1/32x32/low.mp4?tag=12"),
                    JSONObject().put("bitrate", 832000).put("content_type", "video/mp4").put("url", "$base/vid/avc1/64x64/video.mp4?tag=12"),
                )
                JSONObject().put("type", "video").put("media_url_https", "https://pbs.twimg.com/ext_tw_video_thumb/$id$i/pu/img/thumb.jpg")
                    .put("video_info", JSONObject().put("aspect_ratio", JSONArray(listOf(1, 1))).put("variants", JSONArray(variants)))
            }
        }
        // As on the site, a tweet with media ends in its t.co link.
        val link = if (media.isEmpty()) "" else " https://t.co/${post.getString("tco")}"
        return JSONObject().put("__typename", "Tweet").put("id_str", id).put("lang", "en")
            .put("text", post.getString("caption") + link).put("created_at", "2024-05-13T10:00:00.000Z")
            .put("user", JSONObject().put("screen_name", author).put("name", post.optString("name", author)))
            .put("mediaDetails", JSONArray(media))
            .apply { data.post(post.optString("quote"))?.let { put("quoted_tweet", tweet(post.getString("quote"), it)) } }
    }
}
