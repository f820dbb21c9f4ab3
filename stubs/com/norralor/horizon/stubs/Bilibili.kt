// Stands in for Bilibili: b23.tv / bili2233.cn short links, www.bilibili.com pages, api.bilibili.com (view, playurl,
// nav) and the passport.bilibili.com sign-in (data: bilibili.json).
package com.norralor.horizon.stubs

import com.norralor.horizon.net.objects
import okhttp3.mockwebserver.MockResponse
import org.json.JSONArray
import org.json.JSONObject

object Bilibili {
    val data = Data("bilibili")
    val check = Check("buvid3", "www.bilibili.com", "api.bilibili.com")

    fun answer(call: Call): MockResponse {
        when (call.host) {
            "b23.tv", "bili2233.cn" -> return data.find("short", call.url.pathSegments.first())
                ?.let { (bvid, _) -> redirect("https://www.bilibili.com/video/$bvid?share_source=copy_web") } ?: notFound()
            "passport.bilibili.com" -> return signInPage("www.bilibili.com", call.query("gourl") ?: "https://www.bilibili.com/")
            "api.bilibili.com" -> return api(call)
        }
        val bvid = Regex("BV[0-9A-Za-z]{10}").find(call.path)?.value ?: return page("哔哩哔哩 (゜-゜)つロ 干杯~-bilibili")
        val post = data.post(bvid)
        if (post != null && post.blocked && !check.passed(call)) return check.challenge(call)
        return page("${post?.getString("title") ?: "视频去哪了呢？"}_哔哩哔哩_bilibili")
    }

    private fun api(call: Call): MockResponse {
        val signedIn = data.signedIn(call, "SESSDATA")
        if (call.path == "/x/web-interface/nav") return json(
            if (!signedIn) JSONObject().put("code", -101).put("message", "账号未登录").put("ttl", 1)
                .put("data", JSONObject().put("isLogin", false))
            else data.account.let {
                ok(JSONObject().put("isLogin", true).put("mid", it.getLong("mid")).put("uname", it.getString("name"))
                    .put("face", it.getString("face")).put("vipStatus", it.getInt("vip")))
            },
        )
        val aid = call.query("aid")
        val (bvid, post) = (if (aid != null) data.find("aid", aid) else data.post(call.query("bvid"))?.let { call.query("bvid")!! to it })
            ?: return json(JSONObject().put("code", -404).put("message", "啥都木有").put("ttl", 1))
        // The risk check answers -352 until the request carries its cookie.
        if (post.blocked && !check.passed(call)) return json(JSONObject().put("code", -352).put("message", "-352").put("ttl", 1))
        val pages = post.getJSONArray("pages").objects()
        // The view answer gives the post a duration equal to its page count and each page a
        // duration of 1, unlike Bilibili's view API, which reports lengths in seconds.
        return when (call.path) {
            "/x/web-interface/view" -> json(ok(JSONObject().put("bvid", bvid).put("aid", post.getLong("aid"))
                .put("title", post.getString("title")).put("desc", post.getString("caption")).put("duration", pages.size)
                .put("pic", "http://i0.hdslb.com/bfs/archive/$bvid.jpg")
                .put("owner", JSONObject().put("mid", 20000 + post.getLong("aid") % 100).put("name", post.getString("author")))
                .put("pages", JSONArray(pages.mapIndexed { i, p ->
                    JSONObject().put("cid", p.getLong("cid")).put("page", i + 1).put("part", p.getString("part")).put("duration", 1)
                }))))
            "/x/player/playurl" -> {
                val cid = call.query("cid")
                if (pages.none { it.getLong("cid").toString() == cid }) return json(JSONObject().put("code", -400).put("message", "请求错误"))
                val qn = call.query("qn")?.toIntOrNull() ?: 32
                // Without a session only the lowest qualities; DASH when fnval asks for it (16), else one progressive file.
                val qualities = post.getJSONArray("qualities").let { q -> (0 until q.length()).map(q::getInt) }
                    .filter { it <= qn && (signedIn || it <= 32) }.ifEmpty { listOf(16) }
                val upos = "https://upos-sz-estgcos.bilivideo.com/upgcxcode/$cid"
                fun track(id: Int, name: String) = JSONObject().put("id", id).put("baseUrl", "$upos/$cid-1-$name.m4s?e=standin")
                    .put("backupUrl", JSONArray(listOf("https://upos-sz-mirrorcos.bilivideo.com/upgcxcode/$cid/$cid-1-$name.m4s?e=standin")))
                    .put("bandwidth", id * 10000).put("mimeType", if (name.startsWith("sound")) "audio/mp4" else "video/mp4")
                val dash = (call.query("fnval")?.toIntOrNull() ?: 0) and 16 != 0
                // Every progressive durl entry has the same fixed length and size, unlike
                // Bilibili, which reports those of the actual file.
                json(ok(JSONObject().put("quality", qualities.first()).put("accept_quality", JSONArray(qualities)).apply {
                    if (dash) put("dash", JSONObject().put("duration", 1)
                        // Each quality in H.264, HEVC and AV1, as the site offers them.
                        .put("video", JSONArray(qualities.flatMap { q ->
                            listOf(7 to "avc1.640032", 12 to "hev1.1.6.L150.90", 13 to "av01.0.08M.08")
                                .map { (codec, codecs) -> track(q, "picture-$q-$codec").put("codecid", codec).put("codecs", codecs) }
                        }))
                        .put("audio", JSONArray(listOf(track(30280, "sound-30280").put("codecs", "mp4a.40.2")))))
                    else put("durl", JSONArray(listOf(JSONObject().put("order", 1).put("length", 1000).put("size", 5632)
                        .put("url", "https://cn-gdfs-ct-01-01.bilivideo.com/upgcxcode/$cid/$cid-1-${qualities.first()}.mp4?e=standin"))))
                }))
            }
            else -> json(JSONObject().put("code", -404).put("message", "啥都木有"))
        }
    }

    private fun ok(data: JSONObject) = JSONObject().put("code", 0).put("message", "0").put("ttl", 1).put("data", data)
}
