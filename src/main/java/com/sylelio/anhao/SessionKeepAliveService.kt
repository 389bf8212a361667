/*
 * Runs a foreground service that owns the process's ChatEngine and mirrors the engine's state in
 * an ongoing notification. start() asks Android to start it in the foreground, and onStartCommand
 * must then call startForeground with the first notification. A bound client gets LocalBinder and
 * reaches the same engine through it. refreshNotification redraws the notification, or drops the
 * foreground state once the engine is no longer active. onCreate registers the low-importance
 * channel before any notification is posted.
 */
package com.sylelio.anhao

import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Binder
import android.os.IBinder
import androidx.core.app.NotificationChannelCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import com.sylelio.anhao.session.ChatEngine
import com.sylelio.anhao.ui.label

/** 前台保活服务：持有进程内唯一的 ChatEngine，通知栏显示会话状态。 */
class SessionKeepAliveService : Service() {

    /**
     * The binder hands back the service object itself, so a client in the same process calls
     * engine directly rather than over IPC.
     */
    inner class LocalBinder : Binder() {
        val service: SessionKeepAliveService get() = this@SessionKeepAliveService
    }

    private val binder = LocalBinder()

    /** The one engine of the process: Android keeps one instance of this service at a time. */
    val engine by lazy { ChatEngine(applicationContext) }

    override fun onCreate() {
        super.onCreate()
        NotificationManagerCompat.from(this).createNotificationChannel(
            NotificationChannelCompat.Builder(CHANNEL, NotificationManagerCompat.IMPORTANCE_LOW).setName("会话保持").build(),
        )
    }

    override fun onBind(intent: Intent?): IBinder = binder

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        ServiceCompat.startForeground(
            this, NOTIFICATION_ID, buildNotification(), ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC,
        )
        // If the system kills the process, START_STICKY makes it recreate the service and call
        // this again with a null intent. That re-enters the foreground with a freshly built lazy
        // engine.
        return START_STICKY
    }

    /** Shows the engine's phase, detail and counts; once the session has ended the notification goes. */
    fun refreshNotification() {
        if (!engine.isActive) {
            // The notification is removed, but the service keeps running until stop() is called.
            ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE)
            return
        }
        NotificationManagerCompat.from(this).notify(NOTIFICATION_ID, buildNotification())
    }

    /**
     * Reading engine here is what first builds the lazy ChatEngine, when the first notification is
     * made.
     */
    private fun buildNotification() = engine.let { e ->
        NotificationCompat.Builder(this, CHANNEL)
            .setSmallIcon(R.drawable.ic_launcher_foreground)
            .setContentTitle("${getString(R.string.app_name)} · ${e.phase.label()}")
            .setContentText("在线 ${e.roomOnline} · 已连 ${e.peerConnected} · ${e.statusDetail}")
            .setOngoing(true)
            .build()
    }

    companion object {
        private const val CHANNEL = "session"
        private const val NOTIFICATION_ID = 1

        fun start(ctx: Context) {
            ContextCompat.startForegroundService(ctx, Intent(ctx, SessionKeepAliveService::class.java))
        }

        fun stop(ctx: Context) {
            ctx.stopService(Intent(ctx, SessionKeepAliveService::class.java))
        }
    }
}
