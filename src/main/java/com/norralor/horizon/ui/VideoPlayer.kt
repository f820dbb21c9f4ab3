package com.norralor.horizon.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Fullscreen
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.VideoSize
import androidx.media3.common.util.UnstableApi
import androidx.media3.ui.PlayerView
import com.norralor.horizon.model.Platform

/**
 * Plays [url] through the player [Playback] holds, reports the video's width / height ratio
 * through [onReady] once it is known, and hands the player to [FullscreenVideo] from its button.
 */
@OptIn(UnstableApi::class)
@Composable
fun VideoPlayer(
    url: String,
    modifier: Modifier,
    platform: Platform? = null,
    title: String?,
    author: String?,
    cover: String?,
    progressiveStream: Boolean,
    onReady: (Float) -> Unit,
    onFailed: () -> Unit = {},
) {
    val context = LocalContext.current
    val player = remember(url) { Playback.player(context, url, platform, title, author, cover, loop = true) }
    val ready by rememberUpdatedState(onReady)
    val failed by rememberUpdatedState(onFailed)
    DisposableEffect(player) {
        // Sizes of 0 mean the video track is not known yet.
        fun report(size: VideoSize) {
            if (size.width > 0 && size.height > 0) ready(size.width * size.pixelWidthHeightRatio / size.height)
        }
        val listener = object : Player.Listener {
            override fun onVideoSizeChanged(videoSize: VideoSize) = report(videoSize)
            override fun onPlayerError(error: PlaybackException) = failed()
        }
        report(player.videoSize)
        player.addListener(listener)
        onDispose { player.removeListener(listener) }
    }
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    DisposableEffect(lifecycle, player) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_PAUSE) player.pause()
        }
        lifecycle.addObserver(observer)
        ObserverDisposable(lifecycle, observer)
    }
    // Only one PlayerView may show the player: this one lets go while fullscreen holds it.
    val inline = Fullscreen.player !== player
    Box(modifier) {
        AndroidView(
            factory = { PlayerView(it) },
            modifier = Modifier.fillMaxSize(),
            update = {
                // A stream still arriving can stall mid-play; a whole file does not.
                it.setShowBuffering(if (progressiveStream) PlayerView.SHOW_BUFFERING_WHEN_PLAYING else PlayerView.SHOW_BUFFERING_NEVER)
                it.player = if (inline) player else null
            },
            onRelease = { it.player = null },
        )
        Box(Modifier.align(Alignment.TopEnd).padding(8.dp)) {
            ToolbarButton(Icons.Filled.Fullscreen, { Fullscreen.player = player })
        }
    }
}

/** While [Fullscreen.player] is set, shows it over the whole app; the close button and back clear it. */
@Composable
fun FullscreenVideo() {
    val player = Fullscreen.player ?: return
    val close = { Fullscreen.player = null }
    BackHandler(onBack = close)
    Box(Modifier.fillMaxSize().background(Color.Black)) {
        AndroidView(
            factory = { PlayerView(it) },
            modifier = Modifier.fillMaxSize(),
            update = { it.player = player },
            onRelease = { it.player = null },
        )
        Box(Modifier.align(Alignment.TopStart).statusBarsPadding().padding(8.dp)) {
            ToolbarButton(Icons.Filled.Close, close)
        }
    }
}
