/*
 * Media session callback that accepts every controller's connection but narrows the player
 * commands that controller may send.
 */
package com.norralor.horizon.ui

import androidx.media3.common.Player
import androidx.media3.common.util.UnstableApi
import androidx.media3.session.MediaSession

// Plays a single video, so previous/next commands are not offered to controllers.
@OptIn(UnstableApi::class)
internal object OneVideo : MediaSession.Callback {
    /**
     * Starts from the library's default player commands and removes the four previous/next seek
     * commands. The controller info is never read, so all controllers get the same set.
     */
    override fun onConnect(session: MediaSession, controller: MediaSession.ControllerInfo): MediaSession.ConnectionResult = MediaSession.ConnectionResult.AcceptedResultBuilder(session)
        .setAvailablePlayerCommands(
            MediaSession.ConnectionResult.DEFAULT_PLAYER_COMMANDS.buildUpon()
                .removeAll(
                    Player.COMMAND_SEEK_TO_PREVIOUS,
                    Player.COMMAND_SEEK_TO_PREVIOUS_MEDIA_ITEM,
                    Player.COMMAND_SEEK_TO_NEXT,
                    Player.COMMAND_SEEK_TO_NEXT_MEDIA_ITEM
                )
                .build()
        )
        .build()
}
