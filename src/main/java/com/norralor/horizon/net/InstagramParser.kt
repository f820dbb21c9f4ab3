/*
 * Fetches one Instagram post and turns it into a MediaItem by trying up to three sources in order,
 * stopping at the first that yields media. fetch derives the shortcode, then tries pageMedia plus
 * itemFromPage, then the embed page through shortcodeMedia plus item or the HTML fallback, and
 * finally the signed-in account lookup. Each builder picks carousel photos first, then a video,
 * then a single image, and all of them finish in make. Failures in the first two steps are
 * swallowed so the next step runs, and cancellation is always rethrown.
 */
package com.norralor.horizon.net

import com.norralor.horizon.R
import com.norralor.horizon.model.DetailedError
import com.norralor.horizon.model.FetchError
import com.norralor.horizon.model.Kind
import com.norralor.horizon.model.MediaItem
import com.norralor.horizon.model.Photo
import com.norralor.horizon.model.Platform
import java.net.URI
import java.util.concurrent.CancellationException
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener

/** Instagram post fetching: the post page payload, then the embed page, then (if an account is
 *  signed in) the account's media lookup, whose items are always flagged. */
object InstagramParser {
    /**
     * Browser-style headers sent only with the post-page navigations in pageMedia; the embed page
     * and share links go through Web.page without them.
     */
    private val navigationHeaders = mapOf(
        "User-Agent" to "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/126.0.0.0 Safari/537.36",
        "Accept" to "text/html,application/xhtml+xml,application/xml;q=0.9,image/avif,image/webp,image/apng,*/*;q=0.8",
        "Accept-Language" to "en-US,en;q=0.9",
        "Sec-Fetch-Dest" to "document",
        "Sec-Fetch-Mode" to "navigate",
        "Sec-Fetch-Site" to "none",
        "Sec-Fetch-User" to "?1",
        "Upgrade-Insecure-Requests" to "1",
    )

    suspend fun fetch(url: String): MediaItem {
        // Share links carry no shortcode, so the page is loaded and the URL that Web.page reports
        // back is searched instead; a malformed url makes the URI constructor throw before any
        // request.
        val source = if ((URI(url).path ?: "").startsWith("/share/")) {
            Web.page(url, Platform.INSTAGRAM).url
        } else url
        val code = Regex("""/(?:p|reels?|tv)/([A-Za-z0-9_-]+)""").find(source)?.groupValues?.get(1)
            ?: throw FetchError(R.string.err_not_found)
        // Always the /p/ form, even for reels, and passed to every builder as the item's source.
        val canonical = "https://www.instagram.com/p/$code/"

        /* 1) Post page payload, tried as /p/ then /reel/. Failures and empty pages fall through. */
        for (path in listOf("p", "reel")) {
            val media = try {
                pageMedia(path, code)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                null
            }
            if (media != null) return itemFromPage(media, code, canonical)
        }

        /* 2) Embed payload. */
        val embedFailure = try {
            // A successful parse returns from fetch inside the try; anything thrown here,
            // including the err_blocked from fallback, is kept as embedFailure for the final
            // message.
            val html = Web.page("https://www.instagram.com/p/$code/embed/captioned/",
                Platform.INSTAGRAM).body
            shortcodeMedia(html)?.let { return item(it, code, canonical) }
            return fallback(html, code, canonical)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) { e }

        /* 3) Signed-in account lookup; its items are always flagged. */
        if (InstagramAccount.isSignedIn(YouTubeTV.context)) {
            // Unlike steps 1 and 2, errors from the account lookup are not caught and reach the
            // caller.
            val authed = InstagramAccount.media(YouTubeTV.context, code)
            return itemFromPage(authed, code, canonical).copy(viaAccount = true)
        }

        // Reached only when both page paths and the embed step failed and no account is signed in.
        throw DetailedError(
            FetchError(R.string.err_instagram_sign_in),
            "Instagram: no post data in the post page (/p/ and /reel/) or the embed page for " +
                "$code (${embedFailure.message ?: embedFailure.javaClass.simpleName}).",
        )
    }

    /** [path] is "p" or "reel". Looks for any object carrying the post's media keys rather than a
     *  single wrapper key. */
    private suspend fun pageMedia(path: String, code: String): JSONObject? {
        // A null page counts as "no media" for this path rather than as an error.
        val html = Web.navigate("https://www.instagram.com/$path/$code/", navigationHeaders) ?: return null
        val scripts = Regex("""<script[^>]*type="application/json"[^>]*>(.*?)</script>""",
            RegexOption.DOT_MATCHES_ALL).findAll(html)
        for (script in scripts) {
            // Script bodies that are not valid JSON are skipped instead of failing the whole page.
            val json = runCatching { JSONTokener(script.groupValues[1]).nextValue() }.getOrNull()
                ?: continue
            findMedia(json)?.let { return it }
        }
        return null
    }

    private fun findMedia(value: Any?): JSONObject? {
        if (value is JSONObject) {
            // Depth-first search that returns the first match in key order; an object with only
            // image_versions2 must also have taken_at to count.
            if (value.has("video_versions") || value.has("carousel_media") ||
                (value.has("image_versions2") && value.has("taken_at"))) return value
            val keys = value.keys()
            while (keys.hasNext()) findMedia(value.opt(keys.next()))?.let { return it }
            return null
        }
        if (value is JSONArray) {
            for (i in 0 until value.length()) findMedia(value.opt(i))?.let { return it }
        }
        return null
    }

    /** Build the item from a /p/ or /reel/ media object: carousel photos, else a video from
     *  video_versions, else the highest-resolution image_versions2 candidate. */
    private fun itemFromPage(media: JSONObject, code: String, source: String): MediaItem {
        val author = (media.obj("user")?.str("username"))?.let { "@$it" } ?: "Instagram"
        val caption = media.obj("caption")?.str("text").orEmpty()
        val thumbnail = bestImage(media)
        val carousel = media.arr("carousel_media")?.objects()
        // Carousel children that carry video_versions are left out of the photo list; if every
        // child is a video, only the first child's video is used.
        if (!carousel.isNullOrEmpty()) {
            val photos = carousel.filter { (it.arr("video_versions")?.length() ?: 0) == 0 }
                .mapNotNull { bestImage(it)?.let { url -> Photo(url) } }
            if (photos.isNotEmpty())
                return make(code, source, author, caption, Kind.Images(photos),
                    thumbnail ?: photos.first().url)
            val video = bestVideo(carousel.first())
            if (video != null)
                return make(code, source, author, caption, Kind.Video(video),
                    thumbnail ?: bestImage(carousel.first()))
        }
        bestVideo(media)?.let {
            return make(code, source, author, caption, Kind.Video(it), thumbnail)
        }
        if (thumbnail != null)
            return make(code, source, author, caption,
                Kind.Images(listOf(Photo(thumbnail))), thumbnail)
        throw FetchError(R.string.err_not_found)
    }

    /**
     * Area decides the winner: 1080x1350 (1,458,000) beats 640x800 (512,000). Missing sizes count
     * as 0, ties keep the earlier candidate, and an empty list gives a null best.
     */
    private fun bestImage(media: JSONObject): String? {
        val candidates = media.obj("image_versions2")?.arr("candidates")?.objects().orEmpty()
        val best = candidates.maxByOrNull { it.optInt("width") * it.optInt("height") }
        return Web.https(best?.str("url"))
    }

    private fun bestVideo(media: JSONObject): String? {
        val versions = media.arr("video_versions")
        // Takes the first entry of video_versions and does not compare sizes.
        return Web.https(versions?.optJSONObject(0)?.str("url"))
    }

    /** The embed page carries the post as a JSON-encoded string in "contextJSON"; the media sits
     *  under gql_data.shortcode_media or context.media. */
    private fun shortcodeMedia(html: String): JSONObject? {
        // The group accepts escaped pairs like \" or non-quote characters, so escaped quotes
        // inside the value do not end the match.
        val raw = Regex(""""contextJSON":"((?:\\.|[^"\\])*)"""").find(html)?.groupValues?.get(1)
            ?: return null
        // Re-quoting lets the tokenizer undo the string escapes, e.g. raw {\"a\":1} becomes
        // {"a":1}, which is then parsed as an object.
        val jsonText = runCatching { JSONTokener("\"$raw\"").nextValue() as? String }.getOrNull()
            ?: return null
        val context = runCatching { JSONObject(jsonText) }.getOrNull() ?: return null
        context.obj("gql_data")?.obj("shortcode_media")?.let { return it }
        return context.obj("context")?.obj("media")
    }

    /**
     * Reads the older GraphQL-style shape (owner, edges/node, display_url) that the embed payload
     * uses, not the page shape read by itemFromPage.
     */
    private fun item(media: JSONObject, code: String, source: String): MediaItem {
        val author = (media.obj("owner")?.str("username"))?.let { "@$it" } ?: "Instagram"
        val caption = media.obj("edge_media_to_caption")?.arr("edges")
            ?.optJSONObject(0)?.obj("node")?.str("text").orEmpty()
        val thumbnail = Web.https(media.str("display_url"))
        val children = media.obj("edge_sidecar_to_children")?.arr("edges")?.objects()
            ?.mapNotNull { it.obj("node") }
        if (!children.isNullOrEmpty()) {
            // Sidecar nodes marked is_video are skipped for photos; if none remain, the first node
            // with a usable video_url is returned.
            val photos = children.filter { !it.optBoolean("is_video") }
                .mapNotNull { node -> Web.https(node.str("display_url"))?.let { Photo(it) } }
            if (photos.isNotEmpty())
                return make(code, source, author, caption, Kind.Images(photos), thumbnail ?: photos.first().url)
            children.forEach { node ->
                Web.https(node.str("video_url"))?.let {
                    return make(code, source, author, caption, Kind.Video(it), thumbnail)
                }
            }
        }
        Web.https(media.str("video_url"))?.let {
            return make(code, source, author, caption, Kind.Video(it), thumbnail)
        }
        if (thumbnail != null)
            return make(code, source, author, caption, Kind.Images(listOf(Photo(thumbnail))), thumbnail)
        throw FetchError(R.string.err_not_found)
    }

    /** The id is "ig" plus the shortcode, so every route gives one id per post. */
    private fun make(code: String, source: String, author: String, caption: String,
                     kind: Kind, thumbnail: String?): MediaItem =
        MediaItem("ig$code", Platform.INSTAGRAM, source, author, caption, thumbnail, kind)

    private fun fallback(html: String, code: String, source: String): MediaItem {
        // The src comes from an HTML attribute, so &amp; is turned back into & before use; without
        // an image the embed counts as blocked.
        val image = Web.https(
            Regex("""class="EmbeddedMediaImage"[^>]*src="([^"]+)"""").find(html)?.groupValues?.get(1)
                ?.replace("&amp;", "&"))
            ?: throw FetchError(R.string.err_blocked)
        // Takes the text inside the UsernameText element; the caption is always empty on this
        // path.
        val author = Regex("""class="UsernameText"[^>]*>([^<]+)<""").find(html)
            ?.groupValues?.get(1)?.let { "@$it" } ?: "Instagram"
        return make(code, source, author, "", Kind.Images(listOf(Photo(image))), image)
    }
}
