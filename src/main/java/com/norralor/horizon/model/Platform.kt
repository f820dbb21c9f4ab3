/*
 * Lists the supported services. Each entry carries a lookup key, name and summary string
 * resources, a one-character monogram and a referer URL. The key also drives the icon lookup,
 * which finds a drawable named "service_" plus the key, and the reverse lookup in fromKey. Keys
 * must therefore stay unique and match the drawable names. userAgent picks the browser string sent
 * to each service.
 */
package com.norralor.horizon.model

import android.content.Context
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import com.norralor.horizon.R
import com.norralor.horizon.net.Web

/** The supported services. */
enum class Platform(
    val key: String,
    @param:StringRes val nameRes: Int,
    @param:StringRes val summaryRes: Int,
    val monogram: String,
    val referer: String,
) {
    TIKTOK("tiktok", R.string.platform_tiktok, R.string.summary_tiktok, "T", "https://www.tiktok.com/"),
    DOUYIN("douyin", R.string.platform_douyin, R.string.summary_douyin, "抖", "https://www.douyin.com/"),
    X("x", R.string.platform_x, R.string.summary_x, "X", "https://x.com/"),
    BILIBILI("bilibili", R.string.platform_bilibili, R.string.summary_bilibili, "B", "https://www.bilibili.com/"),
    INSTAGRAM("instagram", R.string.platform_instagram, R.string.summary_instagram, "I", "https://www.instagram.com/"),
    YOUTUBE("youtube", R.string.platform_youtube, R.string.summary_youtube, "Y", "https://www.youtube.com/");

    /** Browser UA sent for this platform: iPhone Safari for Douyin, Mac Safari for YouTube, desktop Chrome otherwise. */
    val userAgent: String get() = when (this) {
        DOUYIN -> Web.MOBILE_UA
        YOUTUBE ->
            "Mozilla/5.0 (Macintosh; Intel Mac OS X 15_7_3) AppleWebKit/605.1.15 " +
                "(KHTML, like Gecko) Version/26.0 Safari/605.1.15"
        else -> Web.DESKTOP_UA
    }

    /**
     * getIdentifier returns 0 when no drawable such as "service_tiktok" exists, so callers get 0
     * rather than an exception.
     */
    @DrawableRes
    fun iconRes(context: Context): Int =
        context.resources.getIdentifier("service_$key", "drawable", context.packageName)

    companion object {
        // Matching is exact and case-sensitive, so "TikTok" returns null.
        fun fromKey(key: String): Platform? = entries.firstOrNull { it.key == key }
    }
}
