package com.norralor.horizon.net

import com.norralor.horizon.R
import com.norralor.horizon.model.FetchError
import com.norralor.horizon.model.MediaItem
import com.norralor.horizon.model.Platform
import com.norralor.horizon.ui.Verification
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

/** Picks the link out of pasted or shared text and hands it to its service's parser. */
object MediaFetcher {
    suspend fun fetch(input: String): MediaItem {
        val url = link(input)
        return when (platform(url)) {
            Platform.TIKTOK -> TikTokParser.fetch(url)
            Platform.DOUYIN -> DouyinParser.fetch(url)
            Platform.X -> XParser.fetch(url)
            Platform.BILIBILI -> BilibiliParser.fetch(url)
            Platform.INSTAGRAM -> InstagramParser.fetch(url)
            Platform.YOUTUBE -> YouTubeTV.fetch(url)
        }
    }

    /** The link itself is the page the user opens to pass the service's check. */
    fun verification(input: String): Verification {
        val url = link(input)
        return Verification(url, platform(url))
    }

    /**
     * The first http(s) link in the text. Only URL characters are taken, so share text such as
     * "【标题】https://v.douyin.com/abc/ 复制此链接" gives just the link.
     */
    private fun link(input: String): String =
        Regex("""https?://[A-Za-z0-9\-._~:/?#\[\]@!$&'()*+,;=%]+""", RegexOption.IGNORE_CASE)
            .find(input)?.value ?: throw FetchError(R.string.err_no_link)

    private fun platform(url: String): Platform {
        val host = url.toHttpUrlOrNull()?.host?.lowercase().orEmpty()
        // A domain matches itself and any subdomain: vm.tiktok.com, m.youtube.com, v.douyin.com.
        fun on(vararg domains: String) = domains.any { host == it || host.endsWith(".$it") }
        return when {
            on("tiktok.com") -> Platform.TIKTOK
            on("douyin.com", "iesdouyin.com") -> Platform.DOUYIN
            on("x.com", "twitter.com", "t.co") -> Platform.X
            on("bilibili.com", "b23.tv", "bili2233.cn") -> Platform.BILIBILI
            on("instagram.com") -> Platform.INSTAGRAM
            on("youtube.com", "youtu.be") -> Platform.YOUTUBE
            else -> throw FetchError(R.string.err_unsupported)
        }
    }
}
