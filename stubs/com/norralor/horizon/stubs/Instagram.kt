// Stands in for Instagram: /share/ links, the /p/ and /reel/ pages, the embed page, api/v1 (media info, current user)
// and the login page (data: instagram.json).
package com.norralor.horizon.stubs

import okhttp3.mockwebserver.MockResponse
import org.json.JSONArray
import org.json.JSONObject

object Instagram {
    val data = Data("instagram")
    private const val SITE = "https://www.instagram.com"

    fun answer(call: Call): MockResponse {
        val segments = call.url.pathSegments.filter { it.isNotEmpty() }
        val signedIn = data.signedIn(call, "sessionid")
        when {
            call.path == "/accounts/login/" -> return signInPage("www.instagram.com", SITE + (call.query("next") ?: "/"))
            segments.firstOrNull() == "share" -> return data.find("share", segments.last())
                ?.let { (code, post) -> redirect("$SITE/${if (post.optBoolean("reel")) "reel" else "p"}/$code/?igsh=c3RhbmRpbg%3D%3D") }
                ?: redirect("$SITE/")
            call.path.startsWith("/api/v1/") -> return api(call, signedIn)
        }
        val (kind, code, embed) = Regex("""^/(p|reels?|tv)/([A-Za-z0-9_-]+)/(embed/captioned/)?""").find(call.path)?.destructured
            ?: return page("Instagram")
        val post = data.post(code) ?: return notFound()
        if (embed.isNotEmpty()) {
            if (post.blocked) return page("Instagram", """<div class="EmbedIsBroken">This post is unavailable.</div>""")
            val context = JSONObject().put("context", JSONObject().put("type", "embed"))
                .put("gql_data", JSONObject().put("shortcode_media", shortcodeMedia(code, post)))
            return page("Instagram", """<script>new ServerJS().handle({"require":[["PolarisEmbedSimple","init",[],""" +
                """[{"contextJSON":${JSONObject.quote(context.toString())}}]]]});</script>""")
        }
        // Signed out, a private post sends to the login page and a post the data keeps to its embed gives the bare shell.
        if (post.blocked && !signedIn) return redirect("$SITE/accounts/login/?next=${enc("/$kind/$code/")}")
        if (post.optBoolean("embedOnly")) return page("Instagram", """<script type="application/json">{"config":{"viewer":null}}</script>""")
        val result = """{"__bbox":{"complete":true,"result":{"data":{"xdt_api__v1__media__shortcode__web_info":{"items":[${media(code, post)}]}}}}}"""
        return page("Instagram", """<script type="application/json" data-sjs>{"require":[["ScheduledServerJS","handle",null,""" +
            """[{"__bbox":{"require":[["RelayPrefetchedStreamCache","next",[],["adp_PolarisPostRootQueryRelayPreloader",$result]]]}}]]]}</script>""")
    }

    private fun api(call: Call, signedIn: Boolean): MockResponse {
        if (call.request.getHeader("X-IG-App-ID") == null) return json(JSONObject().put("message", "useragent mismatch").put("status", "fail"), 400)
        if (!signedIn) return json(JSONObject().put("message", "login_required").put("require_login", true).put("status", "fail"), 401)
        // The current user always has pk 10001 in this stub, not an id of the data's account as
        // the real service would return.
        if (call.path == "/api/v1/accounts/current_user/") return json(JSONObject().put("status", "ok").put("user", data.account.let {
            JSONObject().put("pk", "10001").put("username", it.getString("name")).put("profile_pic_url", it.getString("photo"))
        }))
        val pk = Regex("""^/api/v1/media/(\d+)/info/""").find(call.path)?.groupValues?.get(1)
        val code = data.root.getJSONObject("posts").keys().asSequence().firstOrNull { pk(it).toString() == pk }
            ?: return json(JSONObject().put("message", "Media not found or unavailable").put("status", "fail"), 404)
        return json(JSONObject().put("items", JSONArray(listOf(media(code, data.post(code)!!)))).put("num_results", 1).put("status", "ok"))
    }

    /** The media id: the shortcode read in base 64. */
    private fun pk(code: String) =
        code.fold(0L) { n, c -> n * 64 + "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_".indexOf(c) }

    private fun image(code: String, item: JSONObject) =
        "https://scontent.cdninstagram.com/v/t51.29350-15/${item.optString("name", "$code-cover")}_n.jpg"
    private fun video(code: String) = "https://scontent.cdninstagram.com/o1/v/t16/f1/m82/$code/video.mp4"
    private fun isVideo(item: JSONObject) = item.getString("kind") == "video"

    /** The post as api/v1 and the post page give it; more than one media item makes a carousel. */
    private fun media(code: String, post: JSONObject): JSONObject {
        val items = post.media().map { item ->
            val candidate = { size: Int -> JSONObject().put("url", "${image(code, item)}?stp=p$size").put("width", size).put("height", size * 5 / 4) }
            JSONObject().put("media_type", if (isVideo(item)) 2 else 1)
                .put("image_versions2", JSONObject().put("candidates", JSONArray(listOf(candidate(320), candidate(1080)))))
                .apply { if (isVideo(item)) put("video_versions", JSONArray(listOf(JSONObject().put("type", 101).put("url", video(code))))) }
        }
        val main = if (items.size == 1) items[0] else JSONObject().put("media_type", 8).put("carousel_media", JSONArray(items))
        // Every post gets the same taken_at, where the real service gives each post the time it
        // was posted.
        return main.put("code", code).put("pk", pk(code).toString()).put("taken_at", 1715600000)
            .put("user", JSONObject().put("username", post.getString("author")))
            .put("caption", JSONObject().put("text", post.getString("caption")))
    }

    /** The post as the embed page's contextJSON gives it. */
    private fun shortcodeMedia(code: String, post: JSONObject): JSONObject {
        val nodes = post.media().map { item ->
            JSONObject().put("is_video", isVideo(item)).put("display_url", image(code, item))
                .apply { if (isVideo(item)) put("video_url", video(code)) }
        }
        val main = if (nodes.size == 1) nodes[0] else JSONObject().put("is_video", false).put("display_url", nodes[0].getString("display_url"))
            .put("edge_sidecar_to_children", JSONObject().put("edges", JSONArray(nodes.map { JSONObject().put("node", it) })))
        return main.put("shortcode", code).put("owner", JSONObject().put("username", post.getString("author")))
            .put("edge_media_to_caption", JSONObject().put("edges",
                JSONArray(listOf(JSONObject().put("node", JSONObject().put("text", post.getString("caption")))))))
    }
}
