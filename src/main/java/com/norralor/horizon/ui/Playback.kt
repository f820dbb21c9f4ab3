package com.norralor.horizon.ui

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.Player
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.session.MediaSession
import com.norralor.horizon.MainActivity
import com.norralor.horizon.model.Platform
import com.norralor.horizon.net.Web

/**
 * Process-scope playback holder.
 *
 * The player and its MediaSession live here rather than in a screen. [PlaybackService] is started
 * with each new player and stopped on release. Reuse keys on the source URL, so re-entering the
 * same video returns the existing player and a different video replaces it.
 */
object Playback {
    private var player: ExoPlayer? = null
    var session: MediaSession? = null
        private set
    private var source: String? = null

    /** One-shot: the next player created starts playing as soon as it is ready. */
    var startNext = false

    fun player(
        context: Context,
        source: String,
        platform: Platform?,
        title: String?,
        artist: String?,
        cover: String?,
        loop: Boolean,
    ): ExoPlayer {
        // The same source returns the existing player as is; the metadata, loop and startNext
        // arguments are then ignored and startNext stays set.
        player?.let { if (this.source == source) return it }
        // Any other source first tears down the previous player, session and service.
        release(context)

        val app = context.applicationContext
        val http = DefaultHttpDataSource.Factory().setAllowCrossProtocolRedirects(true)
        // Remote sources are fetched with the platform's User-Agent, Referer and cookies.
        if (platform != null && !source.startsWith("file:")) {
            http.setUserAgent(platform.userAgent)
            buildMap {
                put("Referer", platform.referer)
                // Added only when a cookie header exists for this URL.
                Web.cookieHeader(source)?.let { put("Cookie", it) }
            }.let(http::setDefaultRequestProperties)
        }
        val player = ExoPlayer.Builder(app)
            // local files need only the CPU kept awake; streams keep the network awake too
            .setWakeMode(
                if (source.startsWith("file:")) C.WAKE_MODE_LOCAL else C.WAKE_MODE_NETWORK,
            )
            .setMediaSourceFactory(
                DefaultMediaSourceFactory(DefaultDataSource.Factory(app, http)),
            )
            .setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(C.USAGE_MEDIA)
                    .setContentType(C.AUDIO_CONTENT_TYPE_MOVIE)
                    .build(),
                true, // manage audio focus
            )
            .setHandleAudioBecomingNoisy(true)
            .build()
            // Cap the selected video track at 1920 pixels in either dimension.
            .also { p ->
                p.trackSelectionParameters = p.trackSelectionParameters.buildUpon()
                    .setMaxVideoSize(1920, 1920)
                    .build()
            }
            .also {
                it.setMediaItem(
                    MediaItem.Builder()
                        .setUri(Uri.parse(source))
                        .setMediaMetadata(
                            MediaMetadata.Builder()
                                .setTitle(title)
                                .setArtist(artist)
                                .setArtworkUri(cover?.let(Uri::parse))
                                .build(),
                        )
                        .build(),
                )
                it.repeatMode = if (loop) Player.REPEAT_MODE_ONE else Player.REPEAT_MODE_OFF
                // startNext is read here and cleared right after, so it affects exactly one new
                // player.
                it.playWhenReady = startNext // chained playback keeps flowing without a touch
                it.prepare()
            }.also { startNext = false }

        // Tapping the media notification brings the app back to the front
        val tap = PendingIntent.getActivity(
            app, 1,
            Intent(app, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        session = MediaSession.Builder(app, player)
            .setSessionActivity(tap)
            .setCallback(OneVideo)
            .build()
        // The fields are assigned only after the player and session are built, so a failure while
        // building leaves Playback empty.
        this.player = player
        this.source = source
        // start the service so it picks up the new session even before playback begins
        runCatching { app.startService(Intent(app, PlaybackService::class.java)) }
        return player
    }

    fun pause() {
        player?.pause()
    }

    /**
     * Safe to call when nothing is held. The session is released before the player it wraps.
     */
    fun release(context: Context) {
        Fullscreen.player = null
        session?.release()
        session = null
        player?.release()
        player = null
        source = null
        context.applicationContext.stopService(
            Intent(context.applicationContext, PlaybackService::class.java),
        )
    }
}
