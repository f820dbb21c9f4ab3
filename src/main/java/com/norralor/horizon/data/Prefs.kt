/*
 * Wraps the private "horizon" SharedPreferences file with typed getters and setters for boolean
 * toggles, the subtitle language and two video quality choices. Toggles go through on and set with
 * a key constant, and on falls back to the defaults map, then to false for keys absent from it.
 * Setters use apply, so writes finish asynchronously and report no result.
 */
package com.norralor.horizon.data

import android.content.Context
import android.content.SharedPreferences

/** Small SharedPreferences store for app toggles and choices. */
object Prefs {

    private fun prefs(context: Context) =
        context.getSharedPreferences("horizon", Context.MODE_PRIVATE)

    fun on(context: Context, key: String): Boolean = prefs(context).getBoolean(key, defaults[key] ?: false)

    fun set(context: Context, key: String, value: Boolean) {
        prefs(context).edit().putBoolean(key, value).apply()
    }

    /** Subtitle language code, "en" by default. */
    fun subtitleLanguage(context: Context): String = prefs(context).getString(SUBTITLE_LANGUAGE, null) ?: "en"

    fun setSubtitleLanguage(context: Context, code: String) {
        prefs(context).edit().putString(SUBTITLE_LANGUAGE, code).apply()
    }

    /** Selectable YouTube heights; `0` is the default. */
    val youTubeQualities: List<Int> = listOf(0, 2160, 1440, 1080, 720, 480, 360)

    /**
     * Returns 0, the first entry of youTubeQualities, until a height is chosen; the stored value
     * is not checked against that list.
     */
    fun youTubeQuality(context: Context): Int = prefs(context).getInt(YOUTUBE_QUALITY, 0)

    fun setYouTubeQuality(context: Context, lines: Int) =
        prefs(context).edit().putInt(YOUTUBE_QUALITY, lines).apply()

    /** Bilibili quality id (qn), 80 by default. */
    fun bilibiliQuality(context: Context): Int = prefs(context).getInt(BILIBILI_QUALITY, 80)

    fun setBilibiliQuality(context: Context, qn: Int) =
        prefs(context).edit().putInt(BILIBILI_QUALITY, qn).apply()

    /**
     * Only consulted while a key has never been written; a stored value always wins.
     */
    private val defaults = mapOf(
        AUTO_SAVE to false,
        MOTION_PHOTOS to true,
        NOW_BAR to true,
        KEEP_LIBRARY to true,
        BURN_SUBTITLES to false,
        AUTO_UPDATE to true,
        LIQUID_GLASS to true,
    )

    /**
     * These strings are the stored keys; renaming one leaves values saved under the old name
     * unread.
     */
    const val AUTO_SAVE = "autoSave"
    const val MOTION_PHOTOS = "motionPhotos"
    const val NOW_BAR = "nowBar"
    const val KEEP_LIBRARY = "keepLibrary"
    const val BURN_SUBTITLES = "burnSubtitles"
    const val AUTO_UPDATE = "autoUpdate"
    const val LIQUID_GLASS = "liquidGlass"
    const val SUBTITLE_LANGUAGE = "subtitleLanguage"
    const val YOUTUBE_QUALITY = "youtubeQuality"
    const val BILIBILI_QUALITY = "bilibiliQuality"
}
