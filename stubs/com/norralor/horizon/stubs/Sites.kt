// Stands in for what every outside host shares: the routing by Host, the media CDNs (images, video, sound), the update
// server, a service's check for people and its sign-in (pages that only a browser, see Browser, goes through).
package com.norralor.horizon.stubs

import com.norralor.horizon.net.objects
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.URLEncoder
import javax.imageio.ImageIO
import kotlin.random.Random
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.json.JSONObject

/** One tunnelled request, with the URL it was made for. */
class Call(val request: RecordedRequest) {
    val url: HttpUrl = "https://${request.getHeader("Host")}${request.path}".toHttpUrl()
    val host get() = url.host
    val path get() = url.encodedPath
    fun query(name: String) = url.queryParameter(name)
    fun cookie(name: String): String? = request.getHeader("Cookie").orEmpty().split(";")
        .map { it.trim().split("=", limit = 2) }.firstOrNull { it[0] == name }?.getOrNull(1)
}

/** A service's data file, stubs/data/<name>.json: its posts by id and its account. */
class Data(name: String) {
    val root = JSONObject(File("stubs/data/$name.json").readText())
    val account: JSONObject get() = root.getJSONObject("account")
    fun post(id: String?): JSONObject? = id?.let { root.optJSONObject("posts")?.optJSONObject(it) }
    /** The post whose [key] is [value], as id to post. */
    fun find(key: String, value: String?): Pair<String, JSONObject>? =
        root.getJSONObject("posts").let { posts -> posts.keys().asSequence().map { it to posts.getJSONObject(it) } }
            .firstOrNull { it.second.optString(key) == value }
    /** True when the request carries the account's value of the session cookie [name]. */
    fun signedIn(call: Call, name: String) = call.cookie(name) == account.getJSONObject("cookies").getString(name)
}

val JSONObject.blocked get() = optBoolean("blocked")
fun JSONObject.media(): List<JSONObject> = optJSONArray("media")?.objects().orEmpty()
fun JSONObject.photos() = media().filter { it.getString("kind") == "photo" }

fun enc(s: String): String = URLEncoder.encode(s, "UTF-8")
fun html(body: String, code: Int = 200): MockResponse =
    MockResponse().setResponseCode(code).setHeader("Content-Type", "text/html; charset=utf-8").setBody(body)
fun page(title: String, body: String = "", head: String = "") =
    html("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>$title</title>$head</head><body>$body</body></html>")
fun json(body: Any, code: Int = 200): MockResponse =
    MockResponse().setResponseCode(code).setHeader("Content-Type", "application/json; charset=utf-8").setBody(body.toString())
fun redirect(to: String, code: Int = 302): MockResponse = MockResponse().setResponseCode(code).setHeader("Location", to)
fun notFound() = page("Page not found").setResponseCode(404)

/** A page where a person acts (solves a check, signs in); a browser then goes on to [next] by itself, a plain client stays. */
fun personPage(title: String, next: String) = page(title, "<form>$title</form>", "<meta http-equiv=\"refresh\" content=\"0;url=$next\">")

/** The sign-in form: submitting it in a browser signs in as the data's account and lands on [next]. */
fun signInPage(host: String, next: String) = personPage("Sign in", "https://$host/stand-in/signin?next=${enc(next)}")

/**
 * A service's check for people: a blocked post gets [challenge] until the request carries [cookie], which a browser
 * collects by passing the check on each of [hosts] in turn (the hosts whose requests are checked).
 */
class Check(private val cookie: String, vararg val hosts: String) {
    fun passed(call: Call) = call.cookie(cookie) == "passed"
    fun challenge(call: Call) = personPage("Verify you are human", step(hosts[0], call.url.toString()))
    fun pass(call: Call): MockResponse {
        val next = call.query("next")!!
        val after = hosts.getOrNull(hosts.indexOf(call.host) + 1)
        return redirect(after?.let { step(it, next) } ?: next)
            .addHeader("Set-Cookie", "$cookie=passed; Path=/; Max-Age=86400; Secure")
    }
    private fun step(host: String, next: String) = "https://$host/stand-in/verify?next=${enc(next)}"
}

object Sites {
    /** Every host the app talks to, as the stand-in's certificate names them. */
    val hosts = listOf(
        "*.tiktok.com", "*.tiktokcdn.com",
        "*.douyin.com", "*.iesdouyin.com", "*.snssdk.com", "*.douyinvod.com", "*.douyinpic.com",
        "x.com", "t.co", "*.twimg.com", "cdn.syndication.twimg.com",
        "*.bilibili.com", "b23.tv", "bili2233.cn", "*.bilivideo.com", "*.hdslb.com",
        "*.instagram.com", "*.cdninstagram.com", "*.fbcdn.net",
        "*.youtube.com", "*.google.com", "*.googlevideo.com", "*.ytimg.com", "*.ggpht.com",
        "updates.example",
    )

    fun answer(call: Call): MockResponse {
        val host = call.host
        fun on(vararg domains: String) = domains.any { host == it || host.endsWith(".$it") }
        return when {
            call.path == "/stand-in/verify" -> listOf(TikTok.check, Douyin.check, Bilibili.check).first { host in it.hosts }.pass(call)
            call.path == "/stand-in/signin" ->
                signIn(call, if (on("youtube.com")) YouTube.data else if (on("instagram.com")) Instagram.data else Bilibili.data)
            host == "updates.example" -> Updates.answer(call)
            on("googlevideo.com") -> YouTube.stream(call)
            host == "pbs.twimg.com" || host == "video.twimg.com" || on("tiktokcdn.com", "douyinvod.com", "douyinpic.com",
                "bilivideo.com", "hdslb.com", "cdninstagram.com", "fbcdn.net", "ytimg.com", "ggpht.com") -> Media.answer(call)
            on("tiktok.com") -> TikTok.answer(call)
            on("douyin.com", "iesdouyin.com", "snssdk.com") -> Douyin.answer(call)
            on("x.com", "t.co", "twimg.com") -> X.answer(call)
            on("bilibili.com", "b23.tv", "bili2233.cn") -> Bilibili.answer(call)
            on("instagram.com") -> Instagram.answer(call)
            on("youtube.com", "google.com") -> YouTube.answer(call)
            else -> notFound()
        }
    }

    /** The submitted sign-in form: the account's session cookies for this host, then on to `next`. */
    private fun signIn(call: Call, data: Data): MockResponse {
        val cookies = data.account.getJSONObject("cookies")
        return redirect(call.query("next")!!).apply {
            cookies.keys().forEach { addHeader("Set-Cookie", "$it=${cookies.getString(it)}; Path=/; Max-Age=31536000; Secure") }
        }
    }
}

/** Media CDNs: a file's name says what it is; images are drawn in a colour of their own, video and sound are the data's files. */
object Media {
    fun answer(call: Call): MockResponse {
        val name = call.url.pathSegments.last()
        val mime = call.query("mime").orEmpty()
        return when {
            "sound" in name || name.endsWith(".m4a") || mime.startsWith("audio") -> ranged(call, file("sound.m4a"), "audio/mp4")
            "picture" in name || mime.startsWith("video") -> ranged(call, file("picture.mp4"), "video/mp4")
            name.endsWith(".mp4") || name.endsWith(".m4s") -> ranged(call, file("video.mp4"), "video/mp4")
            else -> ranged(call, image(call.path), "image/jpeg")
        }
    }

    private fun file(name: String) = File("stubs/data/$name").readBytes()

    private fun image(name: String): ByteArray {
        val picture = BufferedImage(96, 128, BufferedImage.TYPE_INT_RGB)
        picture.createGraphics().apply {
            color = Color.getHSBColor((name.hashCode() and 0xffff) / 65535f, 0.6f, 0.9f)
            fillRect(0, 0, picture.width, picture.height)
        }
        return ByteArrayOutputStream().also { ImageIO.write(picture, "jpg", it) }.toByteArray()
    }

    /** The whole file, or the asked `Range` as 206 with Content-Range. */
    fun ranged(call: Call, bytes: ByteArray, type: String): MockResponse {
        val response = MockResponse().setHeader("Content-Type", type).setHeader("Accept-Ranges", "bytes")
        val range = Regex("""bytes=(\d+)-(\d*)""").find(call.request.getHeader("Range").orEmpty())
            ?: return response.setBody(Buffer().write(bytes))
        val from = range.groupValues[1].toInt()
        if (from >= bytes.size) return MockResponse().setResponseCode(416).setHeader("Content-Range", "bytes */${bytes.size}")
        val to = (range.groupValues[2].toIntOrNull() ?: bytes.size).coerceAtMost(bytes.size - 1)
        return response.setResponseCode(206).setHeader("Content-Range", "bytes $from-$to/${bytes.size}")
            .setBody(Buffer().write(bytes, from, to - from + 1))
    }
}

/** The update server at BuildConfig.UPDATE_URL: latest.json and the release's package. */
object Updates {
    /** The release published: stubs/data/updates.json, or the data file the property `horizon.standin.updates` names. */
    fun answer(call: Call): MockResponse {
        val data = Data(System.getProperty("horizon.standin.updates") ?: "updates")
        val version = data.root.getString("version")
        val code = data.root.getInt("code")
        return when (call.path) {
            "/latest.json" ->
                json(JSONObject().put("version", version).put("code", code).put("url", "https://updates.example/horizon-$version.apk"))
            "/horizon-$version.apk" ->
                Media.ranged(call, Random(code).nextBytes(data.root.getInt("size")), "application/vnd.android.package-archive")
            else -> notFound()
        }
    }
}
