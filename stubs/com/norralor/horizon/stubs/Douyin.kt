// Stands in for Douyin: v.douyin.com short links, www.douyin.com post pages, the www.iesdouyin.com share page with its
// _ROUTER_DATA, and aweme.snssdk.com's play links (data: douyin.json).
package com.norralor.horizon.stubs

import okhttp3.mockwebserver.MockResponse
import org.json.JSONArray
import org.json.JSONObject

object Douyin {
    private val data = Data("douyin")
    val check = Check("s_v_web_id", "www.douyin.com", "www.iesdouyin.com")

    fun answer(call: Call): MockResponse {
        when (call.host) {
            "v.douyin.com" -> {
                val (id, post) = data.find("short", call.url.pathSegments.first()) ?: return redirect("https://www.douyin.com/")
                return redirect("https://www.iesdouyin.com/share/${kind(post)}/$id/?region=CN&from=web_code_link")
            }
            // play and playwm: the stream of the post named by video_id
            "aweme.snssdk.com" -> return redirect("https://v26-web.douyinvod.com/${call.query("video_id")}/video.mp4")
        }
        val id = (Regex("""/(?:video|note|slides)/(\d+)""").find(call.path) ?: Regex("""modal_id=(\d+)""").find(call.url.toString()))
            ?.groupValues?.get(1) ?: return page("抖音-记录美好生活")
        val post = data.post(id)
        if (post != null && post.blocked && !check.passed(call)) return check.challenge(call)
        if (call.host == "www.douyin.com") return page("${post?.getString("caption") ?: "抖音"} - 抖音")
        // The share page: the post, or for an unknown id an empty item list with its filter reason.
        val info = JSONObject().put("status_code", 0)
            .put("item_list", JSONArray(listOfNotNull(post?.let { item(id, it) })))
            .put("filter_list", JSONArray(if (post != null) listOf() else
                listOf(JSONObject().put("aweme_id", id).put("filter_reason", "status_deleted").put("detail_msg", "作品已删除"))))
        val router = JSONObject().put("loaderData", JSONObject()
            .put("${post?.let(::kind) ?: "video"}_(id)/page", JSONObject().put("videoInfoRes", info)))
        return page("抖音", "<script>window._ROUTER_DATA = $router</script>")
    }

    private fun kind(post: JSONObject) = if (post.photos().isEmpty()) "video" else "note"

    private fun urls(vararg url: String) = JSONObject().put("url_list", JSONArray(url.toList()))

    private fun item(id: String, post: JSONObject): JSONObject {
        val author = post.getString("author")
        val pic = "https://p3-sign.douyinpic.com/tos-cn-i-0813/$id"
        // Every post's video gets the fixed duration 1000 here, while the real service reports
        // each video's own length.
        val video = JSONObject().put("cover", urls("$pic/cover.jpeg")).put("duration", 1000)
            .put("play_addr", urls("https://aweme.snssdk.com/aweme/v1/playwm/?video_id=$id&ratio=720p&line=0").put("uri", id))
        val images = post.photos().map { photo ->
            val name = photo.getString("name")
            // Every image is given as 96 by 128 whatever the post, where the real service gives
            // each picture's own size.
            JSONObject().put("url_list", JSONArray(listOf("$pic/$name.jpeg", "$pic/$name.webp"))).put("width", 96).put("height", 128)
                .apply {
                    if (photo.optBoolean("live"))
                        put("video", JSONObject().put("play_addr", urls("https://v26-web.douyinvod.com/$id/live-$name.mp4")))
                }
        }
        return JSONObject().put("aweme_id", id).put("desc", post.getString("caption"))
            .put("author", JSONObject().put("nickname", author).put("unique_id", "u$id"))
            .put("video", video).put("images", if (images.isEmpty()) JSONObject.NULL else JSONArray(images))
    }
}
