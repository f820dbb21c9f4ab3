/*
 * Stores Bilibili cookies as one JSON object in private preferences and counts a SESSDATA cookie
 * as a session. The saved cookies build the Cookie header that profile sends to the nav endpoint
 * on the IO dispatcher. signOut clears the stored copy and also expires each cookie the WebView
 * holds for the site.
 */
package com.norralor.horizon.net

import android.content.Context
import android.webkit.CookieManager
import com.norralor.horizon.R
import com.norralor.horizon.data.Prefs
import com.norralor.horizon.model.Platform
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** Bilibili sign-in state, kept as the site's cookies. */
object BilibiliAccount {
    private const val SITE = "https://www.bilibili.com"

    /**
     * Pairs each quality id with its label, from highest to lowest.
     */
    val qualities = listOf(
        127 to "8K", 120 to "4K", 116 to "1080P 60", 112 to "1080P+",
        80 to "1080P", 74 to "720P 60", 64 to "720P", 32 to "480P", 16 to "360P",
    )

    private fun prefs(context: Context) =
        context.getSharedPreferences("bilibili_account", Context.MODE_PRIVATE)

    fun cookies(context: Context): Map<String, String>? {
        return runCatching {
            // A missing entry returns null at once, and malformed JSON is caught by runCatching,
            // which also gives null.
            val json = prefs(context).getString("cookies", null) ?: return null
            val obj = JSONObject(json)
            obj.keys().asSequence().associateWith { obj.getString(it) }
        }.getOrNull()
    }

    /**
     * No stored cookies, or cookies without SESSDATA, count as signed out.
     */
    fun isSignedIn(context: Context) = cookies(context)?.let(::hasSession) ?: false

    fun hasSession(cookies: Map<String, String>) = "SESSDATA" in cookies

    fun save(context: Context, cookies: Map<String, String>) =
        prefs(context).edit().putString("cookies", JSONObject(cookies).toString()).apply()

    fun signOut(context: Context) {
        prefs(context).edit().remove("cookies").apply()
        val cookieManager = CookieManager.getInstance()
        browserCookies().keys.forEach {
            // Each cookie is overwritten with an empty value and Max-Age=0 so the WebView drops
            // it; only names read from the WebView are cleared.
            cookieManager.setCookie(SITE, "$it=; Max-Age=0; Domain=.bilibili.com; Path=/")
        }
        cookieManager.flush()
    }

    /** Cookies the WebView currently holds for the site. */
    fun browserCookies(): Map<String, String> =
        (CookieManager.getInstance().getCookie(SITE) ?: "").split(";")
            .mapNotNull { pair ->
                val parts = pair.trim().split("=", limit = 2)
                // Pieces without "=" are dropped; the limit of 2 keeps any later "=" in the value,
                // so "a=b=c" gives a to "b=c".
                if (parts.size == 2) parts[0] to parts[1] else null
            }.toMap()

    /** Cookie header built from the saved cookies, or null without a session. */
    fun cookieHeader(context: Context): String? =
        cookies(context)?.takeIf(::hasSession)?.entries
            ?.joinToString("; ") { "${it.key}=${it.value}" }

    /** Stored quality id for Bilibili playback. */
    fun quality(context: Context): Int = Prefs.bilibiliQuality(context)

    suspend fun profile(context: Context): AccountProfile? = withContext(Dispatchers.IO) {
        // Without a saved session no request is made.
        val cookie = cookieHeader(context) ?: return@withContext null
        val request = Web.request(
            "https://api.bilibili.com/x/web-interface/nav", Platform.BILIBILI,
        ).newBuilder().header("Cookie", cookie).build()
        runCatching {
            Web.noCookies.newCall(request).execute().use { response ->
                val data = JSONObject(response.body?.string().orEmpty()).obj("data")
                // Missing data, an isLogin that is not true, or a missing uname all give null. The
                // premium label is set only when vipStatus is 1, and any network or parse failure
                // becomes null through getOrNull.
                if (data?.optBoolean("isLogin") != true) return@use null
                AccountProfile(
                    name = data.str("uname") ?: return@use null,
                    detail = context.getString(R.string.bili_premium)
                        .takeIf { data.optInt("vipStatus") == 1 },
                    photo = Web.https(data.str("face")),
                )
            }
        }.getOrNull()
    }
}
