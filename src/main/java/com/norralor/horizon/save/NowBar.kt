/*
 * Drives one notification through a save. start checks the preference and notification permission,
 * builds the title and body text, posts 0% and starts SaveService. update throttles progress
 * posts, and finish posts the end state, stops the service and clears active, so later calls do
 * nothing until start runs again. Each post rebuilds the whole notification from the shared fields
 * and records it in latest.
 */
package com.norralor.horizon.save

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.drawable.Icon
import android.os.Build
import android.os.Bundle
import androidx.core.app.NotificationManagerCompat
import com.norralor.horizon.MainActivity
import com.norralor.horizon.R
import com.norralor.horizon.data.Prefs
import com.norralor.horizon.model.MediaItem

/**
 * Save progress notification. On Android 16 (API 36) it uses a segmented
 * progress style and asks to be promoted while running; older versions fall back
 * to a plain progress bar. The channel is silent, and a finished notification
 * times out after four seconds.
 */
class NowBar(localized: () -> Context) {

    /**
     * DOWNLOADING is the only ongoing state; SAVED and FAILED are tap-dismissable final states.
     */
    private enum class State { DOWNLOADING, SAVED, FAILED }

    /**
     * Kept as a function and called on every use, so strings come from whatever context it returns
     * at posting time.
     */
    private val context = localized
    private val manager = context().getSystemService(NotificationManager::class.java)
    /**
     * Set by start and cleared by finish. While false, update and finish return at once.
     */
    private var active = false
    /**
     * True only when the item has audio; it enables the step text and the per-step segments.
     */
    private var steps = false
    private var title = ""
    private var detail = ""
    private var step: SaveStep? = null
    /**
     * Reset to 0 in start, so the first update after start always passes the 500 ms check.
     */
    private var lastSent = 0L

    init {
        val channel = NotificationChannel(CHANNEL, context().getString(R.string.channel_downloads), NotificationManager.IMPORTANCE_DEFAULT)
        channel.setSound(null, null)
        channel.enableVibration(false)
        channel.setShowBadge(false)
        manager.createNotificationChannel(channel)
    }

    fun start(item: MediaItem, count: Int) {
        active = Prefs.on(context(), Prefs.NOW_BAR) && NotificationManagerCompat.from(context()).areNotificationsEnabled()
        if (!active) return
        // Video takes precedence over count. A non-video item with count 3 uses the plural string
        // with 3.
        val scope = when {
            item.isVideo -> context().getString(R.string.nb_video)
            count == 1 -> context().getString(R.string.nb_photo)
            else -> context().getString(R.string.nb_photos, count)
        }
        title = item.author
        // The platform name is followed directly by the scope string, with no separator added.
        detail = "${context().getString(item.platform.nameRes)}$scope"
        steps = item.audio != null   // only a multi-step save shows a step status
        step = null; lastSent = 0L
        post(0, State.DOWNLOADING)
        SaveService.start(context())
    }

    /** @param step the current save phase, or null for none. */
    fun update(progress: Float, step: SaveStep? = null) {
        if (!active) return
        val now = System.currentTimeMillis()
        // Post immediately on a phase change; otherwise at most every 500 ms.
        if (step != this.step || now - lastSent >= 500) {
            lastSent = now
            this.step = step
            // Example: 0.427 becomes 42, and values outside 0 to 1 are clamped to 0 or 100.
            post((progress * 100).toInt().coerceIn(0, 100), State.DOWNLOADING)
        }
    }

    fun finish(saved: Boolean) {
        if (!active) return
        // A failed save posts 0% with the failure text.
        post(if (saved) 100 else 0, if (saved) State.SAVED else State.FAILED)
        SaveService.stop(context())
        active = false
    }

    private fun post(percent: Int, state: State) {
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent across posts;
        // SINGLE_TOP avoids stacking a second MainActivity.
        val open = PendingIntent.getActivity(
            context(), 0,
            Intent(context(), MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        val done = when (state) {
            State.DOWNLOADING -> "$percent%"
            State.SAVED -> context().getString(R.string.nb_saved)
            State.FAILED -> context().getString(R.string.nb_failed)
        }
        val current = step
        // Shown only for multi-step saves with a known step that have not succeeded. A step with
        // ordinal 1 shows as "<label> 2/<number of SaveStep entries>".
        val status = if (steps && current != null && state != State.SAVED) {
            "${context().getString(current.labelRes)} ${current.ordinal + 1}/${SaveStep.entries.size}"
        } else null
        // listOfNotNull drops a null status, giving "detail · 42%" or "detail · status · 42%".
        val body = listOfNotNull(detail, status, done).joinToString(" · ")

        val builder = Notification.Builder(context(), CHANNEL)
            .setSmallIcon(R.drawable.ic_stat_download)
            .setLargeIcon(Icon.createWithResource(context(), R.drawable.logo))
            .setContentTitle(title).setContentText(body).setColor(TEAL)
            .setOnlyAlertOnce(true).setContentIntent(open)
            .setOngoing(state == State.DOWNLOADING)
        // Final states are cancelled on tap.
        if (state != State.DOWNLOADING) builder.setAutoCancel(true).setTimeoutAfter(4_000)

        if (Build.VERSION.SDK_INT >= 36) {
            // One segment per step for multi-step saves; otherwise a single segment.
            val segments = if (steps) SaveStep.entries.map {
                // Each segment's length is that step's share; the AUDIO step is drawn in MINT and
                // the others in TEAL.
                Notification.ProgressStyle.Segment(it.share)
                    .setColor(if (it == SaveStep.AUDIO) MINT else TEAL)
            } else listOf(Notification.ProgressStyle.Segment(100).setColor(TEAL))
            builder.setStyle(
                Notification.ProgressStyle().setProgressSegments(segments)
                    .setStyledByProgress(true).setProgress(percent),
            )
            // The same text as the body's last part: a percentage while running, otherwise the
            // saved or failed label.
            builder.setShortCriticalText(done)
            if (state == State.DOWNLOADING) {
                // The promotion request is added only while the save is running.
                builder.addExtras(Bundle().also { it.putBoolean(EXTRA_REQUEST_PROMOTED_ONGOING, true) })
            }
        } else if (state == State.DOWNLOADING) {
            // Before API 36, only the running state shows a bar; final states have none.
            builder.setProgress(100, percent, false)
        }
        val notification = builder.build()
        // Stored before notify, so latest holds the notification even if notify throws, and that
        // throw is swallowed.
        latest = notification
        runCatching { manager.notify(ID, notification) }
    }

    companion object {
        /** The notification as last built. */
        @Volatile var latest: Notification? = null; private set

        /**
         * A fixed ID makes each post replace the same notification.
         */
        const val ID = 42
        private const val CHANNEL = "downloads"
        private const val TEAL = 0xFF00ADD6.toInt()
        private const val MINT = 0xFF00F5AD.toInt()
        private const val EXTRA_REQUEST_PROMOTED_ONGOING = "android.requestPromotedOngoing"
    }
}
