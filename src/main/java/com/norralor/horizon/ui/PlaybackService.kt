package com.norralor.horizon.ui

import android.content.Intent
import androidx.media3.session.MediaSession
import androidx.media3.session.MediaSessionService

/** Keeps video audio alive through screen-off and backgrounding, with the system media notification. */
class PlaybackService : MediaSessionService() {

    // Adds the session held by Playback, if there is one and it is not added yet.
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        Playback.session?.takeUnless { isSessionAdded(it) }?.let(::addSession)
        return super.onStartCommand(intent, flags, startId)
    }

    /**
     * Controllers get whatever session Playback holds now, or null after release.
     */
    override fun onGetSession(controllerInfo: MediaSession.ControllerInfo): MediaSession? =
        Playback.session

    /**
     * Removing the app's task ends playback and the service along with it.
     */
    override fun onTaskRemoved(rootIntent: Intent?) {
        Playback.release(this)
        stopSelf()
    }
}
