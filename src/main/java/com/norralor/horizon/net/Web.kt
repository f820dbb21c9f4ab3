/*
 * Gives the parsers one OkHttp setup: an in-memory cookie jar that can be seeded from the Android
 * WebView cookie store, clients built on that jar, and per-Platform request headers. Page, POST
 * and download calls run on Dispatchers.IO. All of them except pageWithCookie go through call,
 * which picks the cookieless client for YouTube and googlevideo hosts and wraps I/O faults.
 * Failures come back as DetailedError, usually around a FetchError string resource, with describe
 * text giving the status, URL and headers. JSON extension helpers give null-safe access to scraped
 * payloads.
 */
package com.norralor.horizon.net

import android.webkit.CookieManager
import com.norralor.horizon.R
import com.norralor.horizon.model.DetailedError
import com.norralor.horizon.model.FetchError
import com.norralor.horizon.model.Platform
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONArray
import org.json.JSONObject

/** JSONObject/JSONArray navigation helpers: null-safe access to nested payloads. */
fun JSONObject.obj(key: String): JSONObject? = optJSONObject(key)
fun JSONObject.arr(key: String): JSONArray? = optJSONArray(key)
/**
 * Gives null for a missing key, JSON null or an empty string, so callers can chain ?: fallbacks.
 * optString turns a number into its text form instead of failing.
 */
fun JSONObject.str(key: String): String? =
    if (has(key) && !isNull(key)) optString(key).takeIf { it.isNotEmpty() } else null

/**
 * Entries that are not objects are skipped instead of raising an error.
 */
fun JSONArray.objects(): List<JSONObject> =
    (0 until length()).mapNotNull { optJSONObject(it) }
fun JSONArray.strings(): List<String> =
    (0 until length()).map { optString(it) }.filter { it.isNotEmpty() }

/** Shared HTTP clients, cookie store and request helpers. */
object Web {

    const val MOBILE_UA =
        "Mozilla/5.0 (iPhone; CPU iPhone OS 17_5 like Mac OS X) AppleWebKit/605.1.15 (KHTML, like Gecko) Version/17.5 Mobile/15E148 Safari/604.1"
    const val DESKTOP_UA =
        "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_15_7) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/126.0.0.0 Safari/537.36"

    /**
     * Cookies are stored under the host of the response that set them. A new cookie replaces an
     * earlier one with the same name on that host. Loading flattens every host's list and keeps
     * what Cookie.matches accepts, so a domain cookie saved from one host can reach a sibling
     * host. Both methods are synchronized because OkHttp may call the jar from several threads.
     */
    private val cookies = object : CookieJar {
        private val store = mutableMapOf<String, MutableList<Cookie>>()
        @Synchronized override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) {
            store.getOrPut(url.host) { mutableListOf() }.apply { cookies.forEach { c -> removeAll { it.name == c.name }; add(c) } }
        }
        @Synchronized override fun loadForRequest(url: HttpUrl): List<Cookie> =
            store.values.flatten().filter { it.matches(url) }
    }

    /**
     * Sets a 20 s connect timeout and a 30 s read timeout, with no overall call timeout. Slow but
     * steady transfers are not cut off.
     */
    val client: OkHttpClient = OkHttpClient.Builder()
        .cookieJar(cookies)
        .connectTimeout(20, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .build()

    /**
     * newBuilder shares the connection pool and dispatcher with client and only swaps the cookie
     * jar. The client is built on first use.
     */
    val noCookies by lazy { client.newBuilder().cookieJar(CookieJar.NO_COOKIES).build() }

    /** Client whose calls time out after 8 seconds. */
    val quick by lazy { client.newBuilder().callTimeout(8, TimeUnit.SECONDS).build() }

    /**
     * Copies WebView cookies into the shared jar so later requests carry the same session. Douyin
     * and Bilibili each read two origins, and every other platform reads only its referer.
     */
    fun importBrowserCookies(platform: Platform) {
        val urls = when (platform) {
            Platform.DOUYIN -> listOf("https://www.douyin.com/", "https://www.iesdouyin.com/")
            Platform.BILIBILI -> listOf("https://www.bilibili.com/", "https://api.bilibili.com/")
            else -> listOf(platform.referer)
        }
        val manager = CookieManager.getInstance()
        urls.forEach { raw ->
            val url = raw.toHttpUrlOrNull() ?: return@forEach
            // getCookie returns "a=1; b=2" with no domain attributes, so Cookie.parse makes
            // host-only cookies for that URL. Pieces it cannot parse are dropped.
            manager.getCookie(raw)?.split(";")?.mapNotNull { Cookie.parse(url, it.trim()) }?.let {
                cookies.saveFromResponse(url, it)
            }
        }
    }

    /**
     * Builds "name=value; name2=value2" from the jar. It gives null for an invalid URL or when no
     * cookie matches.
     */
    fun cookieHeader(url: String): String? =
        url.toHttpUrlOrNull()?.let { u ->
            cookies.loadForRequest(u).takeIf { it.isNotEmpty() }
                ?.joinToString("; ") { "${it.name}=${it.value}" }
        }

    /**
     * With a null platform, neither User-Agent nor Referer is set, so OkHttp's default agent is
     * sent.
     */
    fun request(url: String, platform: Platform?): Request =
        Request.Builder().url(url)
            .apply { platform?.let {
                header("User-Agent", it.userAgent)
                header("Referer", it.referer)
            } }
            .header("Accept-Language", "en-US,en;q=0.9,zh-CN;q=0.8")
            .build()

    data class Page(val body: String, val url: String)

    /**
     * Any non-2xx status throws err_http with the status code. The body is read fully into memory,
     * and Page.url records the final URL after redirects.
     */
    suspend fun page(url: String, platform: Platform?): Page = withContext(Dispatchers.IO) {
        val request = request(url, platform)
        call(request).use { resp ->
            if (!resp.isSuccessful)
                throw DetailedError(FetchError(R.string.err_http, resp.code), describe(request, resp))
            Page(resp.body?.string() ?: "", resp.request.url.toString())
        }
    }

    /** Fetch a page body with a specific Cookie header, bypassing the shared cookie jar. */
    suspend fun pageWithCookie(url: String, platform: Platform, cookie: String): String =
        withContext(Dispatchers.IO) {
            // The explicit header is sent through noCookies, so the jar neither adds cookies to
            // this call nor stores any from it.
            val request = request(url, platform).newBuilder().header("Cookie", cookie).build()
            try {
                noCookies.newCall(request).execute().use { resp ->
                    if (!resp.isSuccessful)
                        throw DetailedError(FetchError(R.string.err_http, resp.code), describe(request, resp))
                    resp.body?.string() ?: ""
                }
            } catch (e: IOException) { throw DetailedError(e, describe(request, null)) }
        }

    suspend fun download(url: String, platform: Platform?, dest: File, onProgress: (Float) -> Unit) =
        withContext(Dispatchers.IO) {
            // YouTube and Bilibili downloads are fetched in ranges, and all others in one request.
            // The final onProgress(1f) reports completion even when the size was never known.
            val ranged = platform == Platform.YOUTUBE || platform == Platform.BILIBILI
            if (ranged) downloadInRanges(url, platform, dest, onProgress)
            else downloadWhole(url, platform, dest, onProgress)
            onProgress(1f)
        }

    /** Single-request download. */
    private fun downloadWhole(url: String, platform: Platform?, dest: File, onProgress: (Float) -> Unit) {
        val request = request(url, platform)
        call(request).use { resp ->
            val body = resp.body
            if (!resp.isSuccessful || body == null)
                throw DetailedError(FetchError(R.string.err_download), describe(request, resp))
            // contentLength is -1 when the size is unknown, and copy then skips progress updates.
            dest.outputStream().use { out -> body.byteStream().copy(out, 0, body.contentLength(), onProgress) }
        }
    }

    /**
     * Fetches the file in successive ranges of RANGE_SIZE bytes and writes them
     * into one file, retrying a range up to three times on I/O faults.
     */
    private fun downloadInRanges(url: String, platform: Platform?, dest: File, onProgress: (Float) -> Unit) {
        // offset counts bytes from finished ranges, and total stays -1 until a response reveals
        // the size. The loop runs until offset reaches total.
        var offset = 0L
        var total = -1L
        dest.outputStream().use { out ->
            while (total < 0 || offset < total) {
                // written counts bytes of the current range across retries. A retry resumes at
                // offset + written, so bytes already in the file are not written twice. For
                // example, if a reset comes after 4 MiB of the first range, the retry asks for
                // bytes=4194304-10485759.
                var written = 0L
                try {
                    var attempt = 1
                    while (true) {
                        val request = request(url, platform).newBuilder()
                            .header("Range", "bytes=${offset + written}-${offset + RANGE_SIZE - 1}")
                            .build()
                        try {
                            call(request).use { resp ->
                                val body = resp.body
                                if (!resp.isSuccessful || body == null)
                                    throw DetailedError(FetchError(R.string.err_download), describe(request, resp))
                                // A 200 means the server ignored the Range header and sent the
                                // whole file, which is only usable for the first range.
                                if (resp.code == 200 && offset + written > 0)
                                    throw DetailedError(FetchError(R.string.err_download), describe(request, resp))
                                // A 206 with "Content-Range: bytes 0-10485759/52428800" sets total
                                // to 52428800. A 200 on the first range delivers the whole file,
                                // so offset equals total after this range and the loop ends.
                                if (resp.code == 200) total = body.contentLength()
                                else resp.header("Content-Range")?.substringAfterLast('/')?.toLongOrNull()?.let { total = it }
                                body.byteStream().copy(out, offset + written, total, onProgress) { n -> written += n }
                            }
                            break
                        } catch (e: Exception) {
                            // Raw I/O faults and those wrapped by call are retried, three attempts
                            // in all. HTTP error statuses fail at once.
                            val retryable = e is IOException || (e is DetailedError && e.error is IOException)
                            if (attempt >= 3 || !retryable) throw e
                            attempt++
                        }
                    }
                    // An empty range ends the download. So does a size that is still unknown, such
                    // as a 206 without a Content-Range header, which stops after the first range.
                    if (written == 0L || total <= 0L) break
                    offset += written
                } catch (e: Exception) {
                    // Adds progress to any failure. For example, a fault at offset 20 MiB of 50
                    // MiB reads "Stopped after 20.0 MB of 50.0 MB, in range 3."
                    val megabytes = { bytes: Long -> "%.1f MB".format(Locale.US, bytes / (1024.0 * 1024.0)) }
                    val fetched = "${megabytes(offset)} of " +
                        (if (total > 0) megabytes(total) else "unknown size")
                    val note = "Stopped after $fetched, in range ${offset / RANGE_SIZE + 1}."
                    throw if (e is DetailedError) DetailedError(e.error, "$note\n${e.detail}")
                        else DetailedError(e, note)
                }
            }
        }
    }

    private fun InputStream.copy(
        out: OutputStream,
        offset: Long,
        total: Long,
        onProgress: (Float) -> Unit,
        onWritten: (Int) -> Unit = {},
    ): Long {
        // Copies in 64 KiB chunks and returns the byte count. It closes the input but not out.
        // Progress is (offset + done) / total, capped at 1, and is reported only after a gain of
        // at least one percentage point, so a file reports about 100 times whatever its size.
        val buf = ByteArray(65536)
        var done = 0L
        var lastReported = -1f
        use { input ->
            while (true) {
                val n = input.read(buf)
                if (n < 0) break
                out.write(buf, 0, n)
                onWritten(n)
                done += n
                if (total > 0) {
                    val p = ((offset + done).toFloat() / total).coerceAtMost(1f)
                    if (p - lastReported >= 0.01f) {
                        lastReported = p
                        onProgress(p)
                    }
                }
            }
        }
        return done
    }

    /** Executes a request, wrapping I/O faults with a description of the request. */
    internal fun call(request: Request): Response = try {
        // YouTube and googlevideo hosts go without the cookie jar.
        val useClient = if (request.url.host.endsWith("youtube.com") ||
            request.url.host.endsWith("googlevideo.com")) noCookies else client
        // execute blocks, so callers run this on Dispatchers.IO. The caller owns the Response and
        // must close it.
        useClient.newCall(request).execute()
    } catch (e: IOException) {
        throw DetailedError(e, describe(request, null))
    }

    /** GET with only the given headers; the body on a 200, otherwise null. */
    suspend fun navigate(url: String, headers: Map<String, String>): String? = withContext(Dispatchers.IO) {
        val request = Request.Builder().url(url)
            .apply { headers.forEach { (name, value) -> header(name, value) } }
            .build()
        call(request).use { response -> if (response.code == 200) response.body?.string() else null }
    }

    /** POST a JSON body and parse the JSON response. */
    suspend fun postJson(
        url: String,
        platform: Platform,
        body: JSONObject,
        headers: Map<String, String>
    ): JSONObject = withContext(Dispatchers.IO) {
        // Platform headers are set first. header() replaces by name, so caller headers override
        // them.
        val request = request(url, platform).newBuilder()
            .post(body.toString().toRequestBody("application/json".toMediaType()))
            .apply { headers.forEach { (name, value) -> header(name, value) } }
            .build()
        call(request).use { resp ->
            val text = resp.body?.string().orEmpty()
            if (!resp.isSuccessful)
                // Adds up to 500 characters of the body to help diagnose the failure.
                throw DetailedError(FetchError(R.string.err_http, resp.code), describe(request, resp) + "\n${text.take(500)}")
            runCatching { JSONObject(text) }.getOrNull()
                ?: throw DetailedError(
                    FetchError(R.string.err_blocked),
                    "Not JSON from ${request.url.host}\n${text.take(500)}",
                )
        }
    }

    /** What was asked and what came back: status, URL, range and response headers. */
    fun describe(request: Request, response: Response?): String = buildList {
        // Gives newline-separated lines such as "HTTP 403 Forbidden", "URL: host/path (itag 22)"
        // and "Range: bytes=0-10485759". The query string is left out except for itag. trim
        // removes the trailing space left by an empty status message.
        if (response != null) add("HTTP ${response.code} ${response.message}".trim())
        val itag = request.url.queryParameter("itag")?.let { " (itag $it)" }.orEmpty()
        add("URL: ${request.url.host}${request.url.encodedPath}$itag")
        request.header("Range")?.let { add("Range: $it") }
        listOf("Content-Type", "Content-Length", "Content-Range", "Server")
            .forEach { name -> response?.header(name)?.let { add("$name: $it") } }
    }.joinToString("\n")

    /** Upgrades http:// and protocol-relative URLs to https; blank or null gives null. */
    fun https(url: String?): String? = url?.takeIf { it.isNotBlank() }?.let {
        if (it.startsWith("http://")) "https://" + it.removePrefix("http://")
        else if (it.startsWith("//")) "https:$it" else it
    }

    /** JSON object that starts right after `marker` in the page. */
    fun jsonAfter(html: String, marker: String): JSONObject? {
        // Takes the text from the first '{' after the marker up to the next </script> and strips a
        // trailing ";". A missing marker, brace or closing tag, or text that does not parse, gives
        // null.
        val start = html.indexOf(marker).takeIf { it >= 0 } ?: return null
        val open = html.indexOf('{', start + marker.length)
        val close = html.indexOf("</script>", open).takeIf { open >= 0 && it >= 0 } ?: return null
        val slice = html.substring(open, close).trim().removeSuffix(";")
        return runCatching { JSONObject(slice) }.getOrNull()
    }

    /** Bytes fetched per ranged request. */
    private const val RANGE_SIZE = 10L * 1024 * 1024
}
