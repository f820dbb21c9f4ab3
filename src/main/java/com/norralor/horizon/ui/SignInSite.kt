package com.norralor.horizon.ui

import android.net.Uri
import android.webkit.CookieManager
import com.norralor.horizon.model.Platform
import com.norralor.horizon.net.BilibiliAccount
import com.norralor.horizon.net.InstagramAccount
import com.norralor.horizon.net.Web
import com.norralor.horizon.net.YouTubeAccount

enum class SignInSite(
    val platform: Platform,
    // Sign-in page. For Bilibili, `url` may append a `?gourl=` redirect to it;
    // the other sites load it as is.
    private val page: String,
    private val domain: String,
    // User agent for the sign-in WebView: a mobile Chrome one by default,
    // a desktop one for Bilibili.
    val userAgent: String =
        "Mozilla/5.0 (Linux; Android 14; Pixel 8) AppleWebKit/537.36 " +
            "(KHTML, like Gecko) Chrome/126.0.0.0 Mobile Safari/537.36",
) {
    YOUTUBE(Platform.YOUTUBE,
        "https://accounts.google.com/ServiceLogin?service=youtube&continue=https%3A%2F%2Fwww.youtube.com%2F", "youtube.com"),
    INSTAGRAM(Platform.INSTAGRAM,
        "https://www.instagram.com/accounts/login/", "instagram.com"),
    BILIBILI(Platform.BILIBILI,
        "https://passport.bilibili.com/login", "bilibili.com",
        userAgent = Web.DESKTOP_UA),
    ;

    // The page the WebView loads. For Bilibili this is the passport page with a
    // `gourl` back to the home page; for non-Chinese languages the home page is
    // the localized one and `&site=OVERSEAS&lang=<l>` is added.
    fun url(language: String): String {
        if (this != BILIBILI) return page
        val lang = biliLanguage(language)
        val home = if (lang != null) "https://www.bilibili.com/$lang" else "https://www.bilibili.com/"
        val next = if (lang != null) "&site=OVERSEAS&lang=$lang" else ""
        return "$page?gourl=${Uri.encode(home)}$next"
    }

    /** For Bilibili, sets the `lang` and `user_site` cookies before the WebView
     *  loads the passport page: `zh-Hans` / `CN` for Chinese, otherwise the
     *  chosen language and `OVERSEAS`. Does nothing for the other sites. */
    fun prepare(language: String) {
        if (this != BILIBILI) return
        val lang = biliLanguage(language)
        val cm = CookieManager.getInstance()
        // Max-Age 31536000 seconds is 365 days.
        fun set(name: String, value: String) =
            cm.setCookie("https://www.bilibili.com",
                "$name=$value; Domain=.bilibili.com; Path=/; Max-Age=31536000; Secure")
        set("lang", lang ?: "zh-Hans")
        set("user_site", if (lang == null) "CN" else "OVERSEAS")
        // Persists the cookies to storage now rather than at the next automatic sync.
        cm.flush()
    }

    /** Maps the device language to Bilibili's `lang`: null for Chinese (no
     *  override), `es` for Spanish, `en` otherwise. */
    private fun biliLanguage(language: String): String? = when {
        // Checked first, so every Chinese variant such as zh-TW means no override; es-MX maps to
        // es.
        language.startsWith("zh") -> null
        language.startsWith("es") -> "es"
        else -> "en"
    }

    /** True when the host of [url] ends with this site's domain (a URL that
     *  only mentions the site in its query doesn't count) — i.e. sign-in has
     *  landed. */
    fun landed(url: String?): Boolean {
        // A null or unparsable URL has no host and counts as not landed.
        val host = Uri.parse(url ?: "").host ?: return false
        return host.endsWith(domain)
    }

    /** The captured session for this site, or null if not signed in. */
    fun session(): Map<String, String>? = when (this) {
        // takeIf yields null when the captured cookies hold no session.
        YOUTUBE -> YouTubeAccount.browserCookies().takeIf(YouTubeAccount::hasSession)
        INSTAGRAM -> InstagramAccount.browserCookies().takeIf(InstagramAccount::hasSession)
        BILIBILI -> BilibiliAccount.browserCookies().takeIf(BilibiliAccount::hasSession)
    }
}
