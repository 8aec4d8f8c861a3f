/*
 * Keeps a foreground service with an ongoing notification alive while the phone is shared, typed
 * as media projection on Android 10 and later. onCreate ensures the notification channel, enters
 * the foreground and starts a 5 s watchdog that stops the service once HostController.lastState
 * reports Stopped. The companion's foregrounded flag and awaitingForeground queue are shared
 * state: every startForegroundCompat call sets the flag and drains the queue, onDestroy clears the
 * flag, and startThen either runs its action at once or queues it.
 */
package ru.bradelin.viewer.host

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicBoolean
import ru.bradelin.viewer.MainActivity
import ru.bradelin.viewer.R
import ru.bradelin.viewer.session.HostStatus

/**
 * Foreground-сервис (тип mediaProjection на Android 10+) с постоянной нотификацией,
 * пока телефон расшарен. Сам останавливается, когда хост перешёл в Stopped.
 */
class HostService : Service() {

    /**
     * Main-looper handler, so the watchdog runs on the same thread as the lifecycle callbacks and
     * removeCallbacks in onDestroy reliably cancels it.
     */
    private val handler = Handler(Looper.getMainLooper())

    override fun onCreate() {
        super.onCreate()
        ensureChannel(this)
        startForegroundCompat()
        // Watchdog: периодически проверяем состояние хоста и останавливаем сервис,
        // когда хост уже остановлен.
        handler.postDelayed(watchdog, WATCHDOG_MS)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Повторный старт — снова поднимаем foreground с той же нотификацией.
        startForegroundCompat()
        // START_STICKY lets the system recreate the service after it is killed, and onCreate then
        // rebuilds the foreground state.
        return START_STICKY
    }

    private fun startForegroundCompat() {
        val openApp = PendingIntent.getActivity(
            this, 0, Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        val notification = Notification.Builder(this, CHANNEL_ID)
            .setContentTitle(getString(R.string.host_notification_channel))
            .setContentText(getString(R.string.host_notification_text))
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentIntent(openApp)
            .setOngoing(true)
            .build()
        // The startForeground overload that takes a service type exists only from Android 10;
        // older versions get the untyped call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(NOTIF_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION)
        } else {
            startForeground(NOTIF_ID, notification)
        }
        // Foreground активен — запускаем ожидающие действия.
        markForegrounded()
    }

    override fun onDestroy() {
        handler.removeCallbacks(watchdog)
        // Once the flag is false, later startThen calls queue their action instead of running it
        // against a service that is going away.
        foregrounded = false
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    private val watchdog = object : Runnable {
        override fun run() {
            // Polled rather than notified, so a stop is noticed within WATCHDOG_MS (about 5 s);
            // otherwise the check re-posts itself.
            if (HostController.lastState.status == HostStatus.Stopped) {
                stopSelf() // хост остановлен — убираем foreground-сервис
                return
            }
            handler.postDelayed(this, WATCHDOG_MS)
        }
    }

    companion object {
        private const val CHANNEL_ID = "bradelin_host_share"
        private const val NOTIF_ID = 42
        private const val WATCHDOG_MS = 5_000L

        private fun ensureChannel(context: Context) {
            val nm = context.getSystemService(NotificationManager::class.java)
            if (nm.getNotificationChannel(CHANNEL_ID) == null) {
                nm.createNotificationChannel(
                    NotificationChannel(
                        CHANNEL_ID,
                        context.getString(R.string.host_notification_channel),
                        NotificationManager.IMPORTANCE_LOW,
                    ),
                )
            }
        }

        /** true, когда сервис уже вошёл в foreground. */
        @Volatile private var foregrounded = false

        private val awaitingForeground =
            CopyOnWriteArrayList<() -> Unit>()

        fun start(context: Context) {
            context.startForegroundService(Intent(context, HostService::class.java))
        }

        /**
         * Стартует сервис и запускает [action], как только сервис вошёл в foreground,
         * но не позже чем через ~2 с.
         */
        fun startThen(context: Context, action: () -> Unit) {
            start(context)
            // Already foreground: the action runs immediately on the caller's thread instead of
            // being posted.
            if (foregrounded) {
                action()
                return
            }
            // Ждём до ~2с; действие выполняется ровно один раз — либо при входе
            // в foreground, либо по таймауту.
            val ran = AtomicBoolean(false)
            val wrapped = {
                if (ran.compareAndSet(false, true)) action()
            }
            awaitingForeground.add(wrapped)
            // Timeout path: after 2000 ms the action is dequeued and run even if the service never
            // reached the foreground; the AtomicBoolean turns this into a no-op when
            // markForegrounded already ran it.
            Handler(Looper.getMainLooper()).postDelayed({
                awaitingForeground.remove(wrapped)
                wrapped()
            }, 2_000)
        }

        private fun markForegrounded() {
            foregrounded = true
            if (awaitingForeground.isEmpty()) return
            // Snapshot then clear, so the actions run outside the list; an action added in between
            // still runs through its own timeout. runCatching keeps one throwing action from
            // skipping the rest.
            val snapshot = awaitingForeground.toList()
            awaitingForeground.clear()
            snapshot.forEach { runCatching { it() } }
        }

        fun stop(context: Context) {
            context.stopService(Intent(context, HostService::class.java))
        }
    }
}
