/*
 * Turns a Douyin link into a MediaItem by loading it to follow redirects, taking a post kind and
 * numeric id, fetching that post's share page and reading the first item from its embedded router
 * JSON. Image posts become a photo list, and other posts become a video stream.
 */
package com.norralor.horizon.net

import com.norralor.horizon.R
import com.norralor.horizon.model.FetchError
import com.norralor.horizon.model.Kind
import com.norralor.horizon.model.MediaItem
import com.norralor.horizon.model.Photo
import com.norralor.horizon.model.Platform
import org.json.JSONArray
import org.json.JSONObject

object DouyinParser {
    suspend fun fetch(url: String): MediaItem {
        val page = Web.page(url, Platform.DOUYIN)
        // The redirected page URL is tried first, then the URL as given, so a link ending in
        // ?modal_id=123 still gives video to 123.
        val (kind, id) = post(page.url) ?: post(url) ?: throw FetchError(R.string.err_not_found)
        val share = Web.page("https://www.iesdouyin.com/share/$kind/$id/", Platform.DOUYIN)
        val router = Web.jsonAfter(share.body, "window._ROUTER_DATA = ") ?: throw FetchError(R.string.err_blocked)
        val loaderData = router.obj("loaderData") ?: throw FetchError(R.string.err_blocked)
        // Keeps the first loaderData entry, in key order, whose videoInfoRes.item_list has an
        // object at index 0.
        val item = loaderData.keys().asSequence()
            .mapNotNull { key -> loaderData.optJSONObject(key)?.obj("videoInfoRes")?.arr("item_list")?.optJSONObject(0) }
            .firstOrNull() ?: throw FetchError(R.string.err_blocked)
        val author = item.obj("author")?.str("nickname") ?: "Douyin"
        val desc = item.str("desc") ?: ""
        val video = item.obj("video")
        val cover = Web.https(video?.obj("cover")?.arr("url_list")?.strings()?.firstOrNull())
        val images = item.arr("images")?.objects().orEmpty()
        // A non-empty images array wins over any video; images with no usable URL are dropped, and
        // the first photo stands in for a missing cover.
        if (images.isNotEmpty()) {
            val photos = images.mapNotNull { image ->
                Web.https(image.arr("url_list")?.strings()?.firstOrNull())?.let { imageUrl ->
                    val play = image.obj("video")?.obj("play_addr")?.arr("url_list")?.strings()?.firstOrNull()
                    Photo(imageUrl, Web.https(play?.replace("playwm", "play")))
                }
            }
            if (photos.isEmpty()) throw FetchError(R.string.err_not_found)
            return MediaItem(id, Platform.DOUYIN, url, author, desc, cover ?: photos.first().url, Kind.Images(photos))
        }
        val play = video?.obj("play_addr")?.arr("url_list")?.strings()?.firstOrNull()?.replace("playwm", "play")
        val stream = Web.https(play) ?: throw FetchError(R.string.err_not_found)
        return MediaItem(id, Platform.DOUYIN, url, author, desc, cover, Kind.Video(stream))
    }

    private fun post(url: String): Pair<String, String>? {
        Regex("/(video|note|slides)/(\\d+)").find(url)?.let {
            // slides is folded into note, so /slides/42 gives note to 42.
            return (if (it.groupValues[1] == "video") "video" else "note") to it.groupValues[2]
        }
        return Regex("[?&]modal_id=(\\d+)").find(url)?.let { "video" to it.groupValues[1] }
    }
}
