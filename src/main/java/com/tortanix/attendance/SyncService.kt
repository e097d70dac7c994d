/*
 * A foreground service keeps an ongoing notification up while one coroutine, launched on the first
 * start command, checks every minute whether an upload URL and a session exist. When both do, it
 * calls Uploader.uploadPending and then Uploader.syncConfirmations. onCreate calls startForeground
 * because start() uses startForegroundService. onDestroy cancels the scope, which ends the loop.
 */
package com.tortanix.attendance

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.IBinder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/** Foreground service guarding background sync. */
class SyncService : Service() {

    /**
     * SupervisorJob keeps a failing child from cancelling the scope, and Dispatchers.IO runs the
     * blocking store and network work.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Each start() delivers another onStartCommand, and this flag stops those extra commands from
     * launching more loops.
     */
    private var started = false

    override fun onCreate() {
        super.onCreate()
        createChannel()
        val notif = buildNotification()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // From Android Q on, the service type is passed explicitly and must be one declared
            // for this service in the manifest.
            startForeground(NOTIF_ID, notif, android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
        } else {
            startForeground(NOTIF_ID, notif)
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (!started) {
            started = true
            val store = Store.get(applicationContext)
            scope.launch {
                while (isActive) {
                    try {
                        // Upload only once a server is configured and a user is logged in.
                        if (store.getConfig().uploadUrl.isNotBlank() && store.getSession() != null) {
                            Uploader.uploadPending(store)
                            Uploader.syncConfirmations(store)
                        }
                    } catch (_: Exception) {}
                    // Waits 60 seconds after every pass, whether or not an upload ran. The delay
                    // is cancellable, so scope.cancel() stops the loop here.
                    delay(60_000)
                }
            }
        }
        // START_STICKY asks the system to recreate the service after it is killed. The intent may
        // then be null, which is never read here.
        return START_STICKY
    }

    override fun onDestroy() {
        scope.cancel()
        super.onDestroy()
    }

    private fun createChannel() {
        val nm = getSystemService(NotificationManager::class.java)
        // IMPORTANCE_LOW shows the notification without sound. Creating a channel with an existing
        // id does not duplicate it.
        val ch = NotificationChannel(CHANNEL_ID, "数据同步", NotificationManager.IMPORTANCE_LOW)
        nm.createNotificationChannel(ch)
    }

    private fun buildNotification(): Notification {
        // FLAG_IMMUTABLE is required for PendingIntents on Android 12 and later.
        val piFlags = PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        val launch = PendingIntent.getActivity(this, 0, Intent(this, MainActivity::class.java), piFlags)
        return Notification.Builder(this, CHANNEL_ID)
            .setContentTitle("童安智接 · 同步守护中")
            .setContentText("离线记录将在后台自动上传")
            .setSmallIcon(android.R.drawable.stat_notify_sync)
            .setContentIntent(launch)
            .setOngoing(true)
            .build()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        private const val CHANNEL_ID = "sync"
        private const val NOTIF_ID = 1

        fun start(ctx: Context) {
            // startForegroundService obliges the service to call startForeground soon, which
            // onCreate does.
            ctx.startForegroundService(Intent(ctx, SyncService::class.java))
        }

        fun stop(ctx: Context) {
            // Stopping the service triggers onDestroy, which cancels the sync loop.
            ctx.stopService(Intent(ctx, SyncService::class.java))
        }
    }
}
