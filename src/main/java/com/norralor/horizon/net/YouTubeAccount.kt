/*
 * Keeps YouTube web cookies as a JSON object in private shared preferences and turns them into
 * authenticated request headers when a SAPISID-family cookie is present. browserCookies copies the
 * WebView cookie jar into the map shape that save writes, and cookies, isSignedIn and headers read
 * that map back. profile posts those headers with a WEB client context to the account menu
 * endpoint and pulls the active account header out of the reply. signOut clears both the stored
 * map and all WebView cookies.
 */
package com.norralor.horizon.net

import android.content.Context
import android.webkit.CookieManager
import com.norralor.horizon.model.Platform
import org.json.JSONArray
import org.json.JSONObject
import java.security.MessageDigest
import java.util.concurrent.CancellationException

object YouTubeAccount {
    private fun prefs(context: Context) = context.getSharedPreferences("youtube_account", Context.MODE_PRIVATE)

    fun cookies(context: Context): Map<String, String>? {
        // A stored value that fails to parse gives null, the same result as nothing stored.
        return runCatching {
            val raw = prefs(context).getString("cookies", null) ?: return null
            JSONObject(raw).let { json ->
                json.keys().asSequence().associateWith { key -> json.getString(key) }
            }
        }.getOrNull()
    }

    fun isSignedIn(context: Context): Boolean =
        cookies(context)?.let(::hasSession) == true

    /**
     * Any one of the three keys counts as a session; the values themselves are not checked.
     */
    fun hasSession(cookies: Map<String, String>): Boolean =
        cookies.containsKey("SAPISID") || cookies.containsKey("__Secure-3PAPISID") ||
            cookies.containsKey("__Secure-1PAPISID")

    fun save(context: Context, cookies: Map<String, String>) {
        prefs(context).edit().putString("cookies", JSONObject(cookies).toString()).apply()
    }

    fun signOut(context: Context) {
        prefs(context).edit().remove("cookies").apply()
        CookieManager.getInstance().removeAllCookies(null)
    }

    /** Headers that authenticate a request as the signed-in user, or null when we have no session. */
    fun headers(context: Context, origin: String = "https://www.youtube.com"): Map<String, String>? {
        val cookies = cookies(context) ?: return null
        if (!hasSession(cookies)) return null
        // A timestamp in seconds is computed once so that all three hashes carry the same time.
        val now = (System.currentTimeMillis() / 1000).toString()
        // Each entry is the SHA-1 of "now secret origin" in lowercase hex, formatted as "PREFIX
        // now_hex". A null secret yields null, and listOfNotNull below then drops that entry.
        fun hash(secretValue: String?, prefix: String) =
            secretValue?.let { secret ->
                val digest = MessageDigest.getInstance("SHA-1")
                    .digest("$now $secret $origin".toByteArray())
                    .joinToString("") { "%02x".format(it) }
                "$prefix ${now}_$digest"
            }
        // The first hash falls back to __Secure-3PAPISID when SAPISID is missing, so with only
        // that cookie the same digest appears twice under two prefixes; the entries are joined by
        // single spaces.
        val authorization = listOfNotNull(
            hash(cookies["SAPISID"] ?: cookies["__Secure-3PAPISID"], "SAPISIDHASH"),
            hash(cookies["__Secure-1PAPISID"], "SAPISID1PHASH"),
            hash(cookies["__Secure-3PAPISID"], "SAPISID3PHASH"),
        ).joinToString(" ")
        // The Cookie header sends every stored pair, not only the session ones.
        return mapOf(
            "Cookie" to cookies.entries.joinToString("; ") { "${it.key}=${it.value}" },
            "Authorization" to authorization,
            "X-Goog-AuthUser" to "0",
            "X-Origin" to origin,
        )
    }

    /** The signed-in user's profile, from the web client's account menu. */
    suspend fun profile(context: Context): AccountProfile? {
        val auth = headers(context) ?: return null
        val body = JSONObject().put(
            "context",
            JSONObject().put(
                "client",
                JSONObject().put("clientName", "WEB").put("clientVersion", "2.20260708.00.00").put("hl", "en").put("gl", "US"),
            ),
        )
        // Any network or parsing failure makes profile return null, but cancellation is rethrown
        // so that coroutine cancellation still propagates.
        val response = try {
            Web.postJson(
                "https://www.youtube.com/youtubei/v1/account/account_menu?prettyPrint=false",
                Platform.YOUTUBE,
                body,
                auth + mapOf(
                    "User-Agent" to "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_15_7) AppleWebKit/605.1.15 (KHTML, like Gecko) Version/15.5 Safari/605.1.15,gzip(gfe)",
                    "X-YouTube-Client-Name" to "1",
                    "X-YouTube-Client-Version" to "2.20260708.00.00",
                    "Origin" to "https://www.youtube.com",
                ),
            )
        } catch (cancellation: CancellationException) {
            throw cancellation
        } catch (_: Exception) {
            return null
        }
        // find tests a node's own key before it descends, and then walks children in key order, so
        // a shallow match wins over a deeper one; the photo URL comes from the last thumbnail
        // listed.
        val header = find("activeAccountHeaderRenderer", response) ?: return null
        val name = text(header.obj("accountName")) ?: return null
        val photo = header.obj("accountPhoto")?.arr("thumbnails")?.objects()
            ?.lastOrNull()?.str("url")
        return AccountProfile(
            name,
            text(header.obj("channelHandle")),
            Web.https(photo),
        )
    }

    /**
     * simpleText takes priority; otherwise the text of each run is concatenated, and an empty
     * result becomes null.
     */
    private fun text(node: JSONObject?): String? {
        if (node == null) return null
        node.str("simpleText")?.let { return it }
        return node.arr("runs")?.objects()?.mapNotNull { it.str("text") }?.joinToString("")
            ?.takeIf(String::isNotEmpty)
    }

    /** Depth-first search for the first object stored under [key]. */
    private fun find(key: String, node: Any?): JSONObject? = when (node) {
        is JSONObject ->
            node.optJSONObject(key) ?: node.keys().asSequence().firstNotNullOfOrNull { find(key, node.opt(it)) }
        is JSONArray -> (0 until node.length()).firstNotNullOfOrNull { find(key, node.opt(it)) }
        else -> null
    }

    /** Cookies the WebView holds for YouTube, in the shape [save] expects. */
    fun browserCookies(): Map<String, String> =
        CookieManager.getInstance().getCookie("https://www.youtube.com").orEmpty()
            .split(";")
            .mapNotNull {
                // With limit 2, an '=' inside a value stays in the value; pieces without '=' are
                // dropped, and for a repeated name toMap keeps the last value.
                val pair = it.trim().split("=", limit = 2)
                if (pair.size == 2) pair[0] to pair[1] else null
            }
            .toMap()
}
