package com.wt.poclite.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.util.TypedValue
import android.view.Gravity
import android.widget.TextView
import android.widget.Toast
import androidx.core.app.NotificationCompat
import com.wt.poclite.data.PTTUser
import com.wt.poclite.ui.Launcher
import com.wt.poclite.ui.R

/**
 * Notification channels, the service's foreground notification and the notifications its callers
 * post.
 */
object SystemNotifications {
    private const val CHANNEL_SERVICE = "pttservice"
    private const val CHANNEL_ALERTS = "alerts"
    private const val CHANNEL_UPDATES = "updates"

    /** The foreground notification; a full-duplex call replaces it until startInForeground. */
    private const val ID_FOREGROUND = 1
    private const val ID_BOOT = 2
    private const val ID_CALL_ALERT = 3
    private const val ID_UPDATE = 4
    private const val ID_SOS = 5
    private const val ID_SMS = 6

    fun createChannelId(context: Context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val name = context.getString(R.string.app_name)
        nm.createNotificationChannel(NotificationChannel(CHANNEL_SERVICE, name, NotificationManager.IMPORTANCE_LOW))
        nm.createNotificationChannel(NotificationChannel(CHANNEL_ALERTS, context.getString(R.string.CallAlert), NotificationManager.IMPORTANCE_HIGH))
        nm.createNotificationChannel(NotificationChannel(CHANNEL_UPDATES, context.getString(R.string.update_notif_title), NotificationManager.IMPORTANCE_DEFAULT))
    }

    private fun pending(context: Context, requestCode: Int, intent: Intent): PendingIntent =
        PendingIntent.getActivity(context, requestCode, intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)

    private fun builder(context: Context, channel: String, title: String, text: String, intent: Intent, requestCode: Int) =
        NotificationCompat.Builder(context, channel)
            .setSmallIcon(R.drawable.ic_stat_notif_p_white)
            .setContentTitle(title)
            .setContentText(text)
            .setContentIntent(pending(context, requestCode, intent))

    private fun notify(context: Context, id: Int, notification: Notification) {
        (context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).notify(id, notification)
    }

    private fun cancel(context: Context, id: Int) {
        (context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).cancel(id)
    }

    fun startInForeground(service: PTTService) {
        val n = builder(service, CHANNEL_SERVICE, service.getString(R.string.notification_title),
            service.getString(R.string.notification_message), Intent(service, Launcher::class.java), ID_FOREGROUND)
            .setTicker(service.getString(R.string.notification_ticker))
            .setOngoing(true)
            .build()
        service.startForeground(ID_FOREGROUND, n)
    }

    fun bootStarterStart(service: Service) {
        val n = builder(service, CHANNEL_SERVICE, service.getString(R.string.notification_title),
            service.getString(R.string.PleaseWait), Intent(service, Launcher::class.java), ID_BOOT)
            .build()
        service.startForeground(ID_BOOT, n)
    }

    fun showBigToast(context: Context, text: String) {
        val dark = getValue(PTTPrefs.PREF_backgroundPopupColor).name.endsWith("DARK")
        val tv = TextView(context).apply {
            this.text = text
            gravity = Gravity.CENTER
            setTextSize(TypedValue.COMPLEX_UNIT_SP, PTTPrefs.getInteger(PTTPrefs.PREF_backgroundPopupFontSize).toFloat())
            setTextColor(if (dark) Color.WHITE else Color.BLACK)
            setBackgroundColor(if (dark) Color.BLACK else Color.WHITE)
            setPadding(32, 32, 32, 32)
        }
        Toast(context).apply {
            @Suppress("DEPRECATION")
            view = tv
            duration = Toast.LENGTH_LONG
            show()
        }
    }

    fun showBigToast(context: Context, resId: Int) = showBigToast(context, context.getString(resId))

    fun showCallAlertNotification(service: PTTService, user: PTTUser) {
        val intent = Launcher.getOneToOneIntent(user, service) ?: Intent(service, Launcher::class.java)
        notify(service, ID_CALL_ALERT, builder(service, CHANNEL_ALERTS, service.getString(R.string.CallAlert), user.displayName, intent, ID_CALL_ALERT)
            .setAutoCancel(true)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .build())
    }

    fun cancelCallAlertNotification(service: PTTService) = cancel(service, ID_CALL_ALERT)

    fun showClientUpdateNotification(service: PTTService, url: String) {
        notify(service, ID_UPDATE, builder(service, CHANNEL_UPDATES, service.getString(R.string.update_notif_title),
            service.getString(R.string.update_notif_message), Intent(Intent.ACTION_VIEW, Uri.parse(url)), ID_UPDATE)
            .setAutoCancel(true)
            .build())
    }

    fun cancelUpdateNotification(service: PTTService) = cancel(service, ID_UPDATE)

    /**
     * Shows the call as the service's foreground notification; a ringing call also gets a
     * full-screen intent. startInForeground puts the usual notification back.
     */
    fun showFdCall(service: PTTService, user: PTTUser, sessionId: String, ringing: Boolean) {
        val intent = user.getFullDuplexCallAnswerIntent(service, sessionId)
        val b = builder(service, if (ringing) CHANNEL_ALERTS else CHANNEL_SERVICE, service.getString(R.string.OneToOneCall),
            user.displayName, intent, ID_FOREGROUND)
            .setOngoing(true)
            .setCategory(NotificationCompat.CATEGORY_CALL)
        if (ringing) {
            b.setPriority(NotificationCompat.PRIORITY_HIGH).setFullScreenIntent(pending(service, ID_FOREGROUND, intent), true)
        }
        service.startForeground(ID_FOREGROUND, b.build())
    }

    fun showSosNotification(service: PTTService, intent: Intent, sos: SosMessage) {
        notify(service, ID_SOS, builder(service, CHANNEL_ALERTS, service.getString(R.string.SosMessage), sos.userdisplayname, intent, ID_SOS)
            .setAutoCancel(true)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .build())
    }

    fun showSmsNotification(context: Context, intent: Intent, sms: MySmsMessage) {
        // Each SMS its own notification (and pending intent), numbered after the fixed ids by its row
        val id = ID_SMS + sms.id.toInt()
        notify(context, id, builder(context, CHANNEL_ALERTS, sms.fromuser, sms.message, intent, id)
            .setAutoCancel(true)
            .build())
    }
}
