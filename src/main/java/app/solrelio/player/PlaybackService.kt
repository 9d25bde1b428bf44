/*
 * Runs playback as a foreground media service whose notification mirrors PlayerManager.state and
 * sends its buttons back to this service as start intents. Each onStartCommand first applies the
 * requested player command, then either promotes the service to the foreground, takes a wake lock
 * and restarts the state observer, or stops the service when the queue is empty. The observer
 * reposts the notification on every state change, switches the wake lock with isPlaying and starts
 * an artwork load when the thumbnail changes. lastArtworkKey and lastArtwork are shared by the
 * observer, buildNotification and the artwork coroutine, which runs on Dispatchers.IO.
 */
package app.solrelio.player

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.os.Build
import android.os.IBinder
import android.os.PowerManager

import androidx.core.app.NotificationCompat

import app.solrelio.MainActivity
import app.solrelio.R

import coil.Coil
import coil.request.ImageRequest
import coil.size.Scale

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch

/**
 * Foreground service that keeps playback alive when the app is in the background
 * and shows a media notification with previous/play-pause/next actions.
 */
class PlaybackService : Service() {

    /**
     * SupervisorJob lets one child fail without cancelling the others, so the observer and artwork
     * loads run independently until onDestroy cancels them all.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    /**
     * Kept so each start can cancel the previous collector; otherwise repeated starts would stack
     * collectors that each post notifications.
     */
    private var stateObserver: Job? = null
    private var wakeLock: PowerManager.WakeLock? = null
    /**
     * Holds the URL most recently requested, not necessarily loaded, so repeated loads are skipped
     * and stale results dropped.
     */
    private var lastArtworkKey: String? = null
    private var lastArtwork: Bitmap? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        createChannel()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_TOGGLE -> PlayerManager.toggle()
            ACTION_NEXT -> PlayerManager.next()
            ACTION_PREV -> PlayerManager.prev()
            ACTION_PLAY -> PlayerManager.player?.playWhenReady = true
            // Returning here skips the foreground promotion below.
            ACTION_STOP -> {
                stopSelf()
                return START_NOT_STICKY
            }
        }
        // Example: a PREV tap with two queued songs reposts notification 1 and keeps running; a
        // tap after the queue was cleared stops the service instead.
        if (PlayerManager.state.value.queue.isNotEmpty()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Id 1 is the id that observeState and loadArtwork pass to notify, so every update
                // replaces this one notification.
                startForeground(1, buildNotification(), ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK)
            } else {
                @Suppress("DEPRECATION")
                startForeground(1, buildNotification())
            }
            acquireWakeLock()
            observeState()
        } else {
            stopSelf()
        }
        return START_NOT_STICKY
    }

    private fun observeState() {
        stateObserver?.cancel()
        stateObserver = scope.launch {
            PlayerManager.state.collectLatest { st ->
                if (st.queue.isEmpty()) {
                    // Stopping leads to onDestroy, which cancels this collector.
                    stopSelf()
                    return@collectLatest
                }
                val n = buildNotification()
                (getSystemService(NOTIFICATION_SERVICE) as NotificationManager).notify(1, n)
                // A null thumbnail clears the previous bitmap, so the next notification has none.
                if (st.current?.thumbnail != lastArtworkKey) {
                    // Skips a reload on emissions for the same track, such as a play/pause toggle.
                    loadArtwork(st.current?.thumbnail)
                }
                // The CPU stays awake only while playing; pausing lets it sleep.
                if (st.isPlaying) acquireWakeLock() else releaseWakeLock()
            }
        }
    }

    private fun loadArtwork(url: String?) {
        if (url == null) { lastArtworkKey = null; lastArtwork = null; return }
        if (url == lastArtworkKey) return
        lastArtworkKey = url
        scope.launch(Dispatchers.IO) {
            // Requests a 256 by 256 bitmap so the notification icon stays small.
            val req = ImageRequest.Builder(this@PlaybackService)
                .data(url)
                .size(256)
                .scale(Scale.FILL)
                .allowHardware(false)
                .build()
            val res = Coil.imageLoader(this@PlaybackService).execute(req)
            // Any result without a BitmapDrawable, including a failed load, gives null.
            val bmp = (res.drawable as? BitmapDrawable)?.bitmap
            // A load that a newer track's load has overtaken is dropped; a failed load (no
            // thumbnail) leaves no cover rather than the previous track's.
            if (url == lastArtworkKey) {
                lastArtwork = bmp
                val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
                nm.notify(1, buildNotification())
            }
        }
    }

    private fun acquireWakeLock() {
        if (wakeLock == null) {
            val pm = getSystemService(POWER_SERVICE) as PowerManager
            // Not reference-counted, so the many acquire calls from starts and state changes are
            // undone by one release.
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "vybe:playback").apply {
                setReferenceCounted(false)
            }
        }
        // wakelock is released automatically after 6 hours
        wakeLock?.acquire(6 * 60 * 60 * 1000L)
    }

    private fun releaseWakeLock() {
        wakeLock?.release()
    }

    private fun createChannel() {
        // Low importance posts the notification without sound.
        val ch = NotificationChannel(
            CHANNEL_ID,
            "Wiedergabe",
            NotificationManager.IMPORTANCE_LOW
        ).apply {
            description = "Läuft gerade in Vybe"
            setShowBadge(false)
            lockscreenVisibility = NotificationCompat.VISIBILITY_PUBLIC
        }
        (getSystemService(NOTIFICATION_SERVICE) as NotificationManager).createNotificationChannel(ch)
    }

    private fun buildNotification(): Notification {
        val st = PlayerManager.state.value
        val current = st.current
        val openIntent = PendingIntent.getActivity(
            this, 0,
            Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        val builder = NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(current?.title ?: "Vybe")
            .setContentText(current?.artist ?: "")
            .setContentIntent(openIntent)
            .setOngoing(st.isPlaying)
            .setOnlyAlertOnce(true)
            .setColor(Color.rgb(0x1B, 0x6E, 0xF3))
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .addAction(R.drawable.ic_skip_previous, "Zurück", servicePi(ACTION_PREV))
            .addAction(
                if (st.isPlaying) R.drawable.ic_pause else R.drawable.ic_notification,
                if (st.isPlaying) "Pause" else "Play",
                servicePi(ACTION_TOGGLE)
            )
            .addAction(R.drawable.ic_skip_next, "Weiter", servicePi(ACTION_NEXT))
            .setStyle(
                androidx.media.app.NotificationCompat.MediaStyle()
                    .setShowActionsInCompactView(0, 1, 2)
            )
        // The cover appears only once a load has stored a bitmap.
        lastArtwork?.let { builder.setLargeIcon(it) }
        return builder.build()
    }

    /**
     * A separate request code per action keeps the three button intents apart; FLAG_UPDATE_CURRENT
     * updates an existing one in place.
     */
    private fun servicePi(action: String): PendingIntent =
        PendingIntent.getService(
            this, action.hashCode(),
            Intent(this, PlaybackService::class.java).setAction(action).setPackage(packageName),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )

    override fun onDestroy() {
        stateObserver?.cancel()
        // Cancelling the scope also ends an artwork load, so no notification follows the stop.
        scope.cancel()
        // Released after the scope is cancelled so the observer cannot take the lock again.
        releaseWakeLock()
        super.onDestroy()
    }

    companion object {
        const val CHANNEL_ID = "vybe_playback"
        const val ACTION_TOGGLE = "app.solrelio.action.TOGGLE"
        const val ACTION_NEXT = "app.solrelio.action.NEXT"
        const val ACTION_PREV = "app.solrelio.action.PREV"
        const val ACTION_PLAY = "app.solrelio.action.PLAY"
        const val ACTION_PAUSE = "app.solrelio.action.PAUSE"
        const val ACTION_STOP = "app.solrelio.action.STOP"
    }
}
