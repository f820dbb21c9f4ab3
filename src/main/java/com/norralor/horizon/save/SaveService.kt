package com.norralor.horizon.save

import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.IBinder

/** Keeps a save going with the app in the background, showing the now-bar notification. */
class SaveService : Service() {

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        NowBar.latest?.let { startForeground(NowBar.ID, it, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC) }
        return START_NOT_STICKY
    }

    // The finished notification shares the id, so it is detached rather than removed with the service.
    override fun onDestroy() {
        stopForeground(STOP_FOREGROUND_DETACH)
        super.onDestroy()
    }

    companion object {
        fun start(context: Context) {
            runCatching { context.startForegroundService(Intent(context, SaveService::class.java)) }
        }

        fun stop(context: Context) {
            context.stopService(Intent(context, SaveService::class.java))
        }
    }
}
