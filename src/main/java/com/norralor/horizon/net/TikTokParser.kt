/*
 * Turns a TikTok post link into a MediaItem by loading the page with Web.page, reading the
 * embedded itemStruct JSON and choosing between a slideshow and a video. The post id comes from
 * the post link and also builds the retry URL used when the first page has no payload. Posts with
 * images become Kind.Images with one Photo per usable image, and all other posts become Kind.Video
 * from playAddr. Missing data raises FetchError.
 */
package com.norralor.horizon.net

import com.norralor.horizon.R
import com.norralor.horizon.model.FetchError
import com.norralor.horizon.model.Kind
import com.norralor.horizon.model.MediaItem
import com.norralor.horizon.model.Photo
import com.norralor.horizon.model.Platform
import org.json.JSONObject

/**
 * Extracts a single post from a TikTok page: video URL, description, and
 * the photo list for slideshows. The payload lives in
 * __UNIVERSAL_DATA_FOR_REHYDRATION__ (webapp.video-detail → itemInfo →
 * itemStruct).
 */
object TikTokParser {

    suspend fun fetch(url: String): MediaItem {
        val page = Web.page(url, Platform.TIKTOK)
        // page.url is the address after redirects, so a short link that lands on a path such as
        // /photo/7312 still gives the id "7312". The link as given is only tried when the final
        // URL has no id.
        val id = postId(page.url) ?: postId(url) ?: throw FetchError(R.string.err_not_found)

        val item = itemStruct(page.body)
            // No payload on the first page: try the canonical video URL.
            ?: itemStruct(Web.page("https://www.tiktok.com/@i/video/$id", Platform.TIKTOK).body)
            ?: throw FetchError(R.string.err_blocked)

        val author = item.obj("author")
        // str returns null for an absent or empty uniqueId, so such posts get the plain label
        // "TikTok".
        val authorLabel = author?.str("uniqueId")?.let { "@$it" } ?: "TikTok"
        val desc = item.str("desc").orEmpty()

        val video = item.obj("video")
        // Web.https turns a protocol-relative cover such as "//host/x.jpg" into an https URL, and
        // it gives null for a blank cover.
        val thumb = Web.https(video?.str("cover"))

        // Slideshow posts take precedence over the video.
        val imagePost = item.obj("imagePost")
        val images = imagePost?.arr("images")?.objects().orEmpty()

        if (images.isNotEmpty()) {
            // First URL of each image.
            val urls = images.mapNotNull { img ->
                Web.https(img.obj("imageURL")?.arr("urlList")?.strings()?.firstOrNull())
            }
            // Images with no urlList, or an empty one, are dropped. The post fails only when no
            // image is left.
            if (urls.isEmpty()) throw FetchError(R.string.err_not_found)
            return MediaItem(
                id = id,
                platform = Platform.TIKTOK,
                source = url,
                author = authorLabel,
                caption = desc,
                cover = thumb ?: urls.first(),
                kind = Kind.Images(urls.map(::Photo)),
            )
        }

        val videoUrl = Web.https(video?.str("playAddr")) ?: throw FetchError(R.string.err_not_found)
        return MediaItem(
            id = id, platform = Platform.TIKTOK, source = url,
            author = authorLabel, caption = desc, cover = thumb,
            kind = Kind.Video(videoUrl),
        )
    }

    private fun postId(url: String): String? =
        Regex("""/(?:video|photo)/(\d+)""").find(url)?.groupValues?.get(1)

    /**
     * Each step returns null at the first missing level, and fetch treats that as a reason to
     * retry or to raise err_blocked.
     */
    private fun itemStruct(html: String): JSONObject? = Web.jsonAfter(
        html, """id="__UNIVERSAL_DATA_FOR_REHYDRATION__""""
    )?.obj("__DEFAULT_SCOPE__")
        ?.obj("webapp.video-detail")
        ?.obj("itemInfo")
        ?.obj("itemStruct")
}
