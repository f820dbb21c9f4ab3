// Stands in for a WebView's page loading, which Robolectric's WebView shadow doesn't do: the page the view was told to
// load is fetched as a browser would (redirects, page refreshes, the WebView's CookieManager) and each page that
// finishes is reported to the view's WebViewClient.
package com.norralor.horizon.stubs

import android.webkit.CookieManager
import android.webkit.WebView
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import org.robolectric.Shadows.shadowOf

object Browser {
    private val client by lazy { OkHttpClient.Builder().followRedirects(false).followSslRedirects(false).build() }

    /** Loads the URL the view last loaded, up to where no redirect or page refresh leads on. */
    fun load(view: WebView) {
        val cookies = CookieManager.getInstance()
        var url = shadowOf(view).lastLoadedUrl
        repeat(20) {
            val request = Request.Builder().url(url)
                .apply { cookies.getCookie(url)?.let { header("Cookie", it) } }
                .apply { view.settings.userAgentString?.let { header("User-Agent", it) } }
                .build()
            val (code, location, body) = client.newCall(request).execute().use { response ->
                response.headers("Set-Cookie").forEach { cookies.setCookie(url, it) }
                Triple(response.code, response.header("Location"), response.body?.string().orEmpty())
            }
            val next = if (code in 300..399) location else {
                shadowOf(view).webViewClient?.onPageFinished(view, url)
                Regex("""http-equiv="refresh" content="\d+;url=([^"]+)"""").find(body)?.groupValues?.get(1)?.replace("&amp;", "&")
            }
            url = next?.let { url.toHttpUrl().resolve(it).toString() } ?: return
        }
    }
}
