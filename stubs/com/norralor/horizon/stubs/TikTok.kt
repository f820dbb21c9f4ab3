// Stands in for TikTok: the vm./vt.tiktok.com short links and the www.tiktok.com post pages (data: tiktok.json).
package com.norralor.horizon.stubs

import okhttp3.mockwebserver.MockResponse
import org.json.JSONArray
import org.json.JSONObject

/**
 * Short links redirect to the post page named in tiktok.json, or to the home page; post pages
 * carry the detail in a rehydration script, with createTime, duration and media sizes fixed for
 * every post, unlike TikTok, where they vary by post.
 */
object TikTok {
    private val data = Data("tiktok")
    val check = Check("tt_chain_token", "www.tiktok.com")

    fun answer(call: Call): MockResponse {
        if (call.host != "www.tiktok.com") {
            val (id, post) = data.find("short", call.url.pathSegments.first()) ?: return redirect("https://www.tiktok.com/")
            return redirect("https://www.tiktok.com/@${post.getString("author")}/${path(post)}/$id?_r=1&_t=standin", 301)
        }
        val id = Regex("""/(?:video|photo)/(\d+)""").find(call.path)?.groupValues?.get(1) ?: return page("TikTok - Make Your Day")
        val post = data.post(id)
        if (post != null && post.blocked && !check.passed(call)) return check.challenge(call)
        // An id with no post: the page carries the detail's status code and no item.
        val detail = if (post == null) JSONObject().put("statusCode", 10204).put("statusMsg", "item doesn't exist")
            else JSONObject().put("statusCode", 0).put("itemInfo", JSONObject().put("itemStruct", item(id, post)))
        val payload = JSONObject().put("__DEFAULT_SCOPE__", JSONObject().put("webapp.video-detail", detail))
        return page("TikTok", """<script id="__UNIVERSAL_DATA_FOR_REHYDRATION__" type="application/json">$payload</script>""")
    }

    private fun path(post: JSONObject) = if (post.photos().isEmpty()) "video" else "photo"

    private fun item(id: String, post: JSONObject): JSONObject {
        val author = post.getString("author")
        val cdn = "https://p16-sign-va.tiktokcdn.com/tos-maliva-p-0068/$id"
        val item = JSONObject().put("id", id).put("desc", post.getString("caption")).put("createTime", "1711000000")
            .put("author", JSONObject().put("uniqueId", author).put("nickname", author))
            .put("video", JSONObject().put("cover", "$cdn/cover.jpeg").put("duration", 1).put("width", 64).put("height", 64)
                .put("playAddr", if (post.photos().isEmpty()) "https://v16-webapp-prime.tiktokcdn.com/video/$id/video.mp4" else ""))
        val photos = post.photos()
        if (photos.isNotEmpty()) item.put("imagePost", JSONObject().put("images", JSONArray(photos.map {
            val url = "$cdn/${it.getString("name")}.jpeg"
            JSONObject().put("imageURL", JSONObject().put("urlList", JSONArray(listOf(url, "$url?alt=1"))))
                .put("imageWidth", 96).put("imageHeight", 128)
        })))
        return item
    }
}
