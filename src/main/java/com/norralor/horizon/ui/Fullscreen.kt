/*
 * Holds the fullscreen player, or null, as Compose state so that readers recompose when it
 * changes.
 */
package com.norralor.horizon.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.media3.exoplayer.ExoPlayer

object Fullscreen { var player: ExoPlayer? by mutableStateOf(null) }
