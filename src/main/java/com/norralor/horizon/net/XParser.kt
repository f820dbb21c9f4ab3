package com.norralor.horizon.net

import com.norralor.horizon.R
import com.norralor.horizon.model.DetailedError
import com.norralor.horizon.model.FetchError
import com.norralor.horizon.model.Kind
import com.norralor.horizon.model.MediaItem
import com.norralor.horizon.model.Photo
import com.norralor.horizon.model.Platform
import org.json.JSONObject
import java.net.URI

/**
 * Fetches a post from X through the public syndication endpoint.
 */
object XParser {

    suspend fun fetch(url: String): MediaItem {
        // Resolve t.co short links before looking for the status id.
        var sourceUrl = url
        if (URI(url).host.equals("t.co", ignoreCase = true)) {
            sourceUrl = Web.page(url, null).url
        }

        // Matches /status/ and /statuses/; /user/status/123?s=20 gives 123.
        val id = Regex("""/status(?:es)?/(\d+)""").find(sourceUrl)?.groupValues?.get(1)
            ?: throw FetchError(R.string.err_not_found)

        // The fixed token "a" is tried only when the computed token's call returns null, meaning a
        // 404 or a non-JSON body.
        val data = syndication(id, token(id))
            ?: syndication(id, "a") // retry with the fallback token
        if (data == null || data.str("__typename") == "TweetTombstone") {
            throw FetchError(R.string.err_blocked)
        }

        // Without media of its own, use the quoted tweet.
        var tweet: JSONObject = data
        // The quoted tweet replaces the outer one only for its media and text; id and canonical
        // URL keep the outer id.
        if ((tweet.arr("mediaDetails")?.length() ?: 0) <= 0) {
            tweet.obj("quoted_tweet")?.let { tweet = it }
        }

        val mediaDetails = tweet.arr("mediaDetails")?.objects().orEmpty()
        if (mediaDetails.isEmpty()) throw FetchError(R.string.err_not_found)

        val author = tweet.obj("user")?.str("screen_name")?.let { "@$it" } ?: "X"
        // Trim the trailing t.co link from the text.
        val text = tweet.str("text").orEmpty().replace(Regex("""\s*https://t\.co/\w+$"""), "")
        val canonical = "https://x.com/i/status/$id"

        // A video or GIF takes precedence over photos.
        val video = mediaDetails.firstOrNull {
            val t = it.str("type"); t == "video" || t == "animated_gif"
        }
        if (video != null) {
            val variants = video.obj("video_info")?.arr("variants")?.objects().orEmpty()
            // The highest-bitrate mp4 wins. A missing bitrate counts as 0, and on ties the first
            // variant is kept.
            val best = variants
                .filter { it.str("content_type") == "video/mp4" }
                .maxByOrNull { it.optInt("bitrate", 0) }
            val videoUrl = Web.https(best?.str("url")) ?: throw FetchError(R.string.err_not_found)
            return MediaItem(
                id = "x$id", platform = Platform.X, source = canonical,
                author = author, caption = text,
                cover = Web.https(video.str("media_url_https")),
                kind = Kind.Video(videoUrl),
            )
        }

        // Ask for the original-size image.
        val photos = mediaDetails.mapNotNull {
            it.str("media_url_https")?.let { u -> Photo("$u?name=orig") }
        }
        if (photos.isEmpty()) throw FetchError(R.string.err_not_found)
        return MediaItem(
            id = "x$id", platform = Platform.X, source = canonical,
            author = author, caption = text,
            cover = photos.first().url, kind = Kind.Images(photos),
        )
    }

    /**
     * Loads the tweet JSON; null when the body isn't JSON or the endpoint
     * answers HTTP 404.
     */
    private suspend fun syndication(id: String, token: String): JSONObject? = try {
        val body = Web.page(
            "https://cdn.syndication.twimg.com/tweet-result?id=$id&lang=en&token=$token",
            Platform.X
        ).body
        runCatching { JSONObject(body) }.getOrNull()
    } catch (e: DetailedError) {
        // Only an HTTP 404 becomes null so the caller can retry; other fetch errors propagate.
        val error = e.error as? FetchError
        if (error?.res == R.string.err_http && error.args.firstOrNull() == 404) null else throw e
    }

    /**
     * Derives the syndication token from the tweet id: id / 1e15 * π written
     * in base 36, with zeros and the point removed.
     */
    private fun token(id: String): String {
        // A non-numeric id gets the same fallback token as the retry.
        val number = id.toDoubleOrNull() ?: return "a"
        // Example: id 1000000000000000 gives x = π, written 3.53i… in base 36.
        var x = number / 1e15 * Math.PI
        val alphabet = "0123456789abcdefghijklmnopqrstuvwxyz"
        val digits = StringBuilder()
        val radix = 36.0
        var int = Math.floor(x)
        var frac = x - int
        do {
            digits.insert(0, alphabet[(int % radix).toInt()])
            int = Math.floor(int / radix)
        } while (int > 0)
        digits.append('.')
        var fractionDigits = 0
        // At most 12 fraction digits; the loop stops early when the fraction reaches exactly zero.
        while (fractionDigits < 12 && frac > 0) {
            frac *= radix
            val d = frac.toInt()
            frac -= d
            digits.append(alphabet[d])
            fractionDigits++
        }
        // Example: "30.5" becomes "35".
        return digits.toString().replace("0", "").replace(".", "")
    }
}
