/*
 * Started-only service that records a boot start in PTTPrefs and then opens the Launcher activity
 * in a new task, after a 70-second wait on devices that DeviceCompat flags for a delayed start. On
 * API 29 and later it stops early when overlay drawing is not allowed. onCreate runs before
 * onStartCommand, so the SystemNotifications call on API 26 and later happens even when that
 * overlay check later fails. The companion startService starts the service, logging start failures
 * and showing a toast instead of letting them propagate.
 */
package com.wt.poclite.service

import android.app.BackgroundServiceStartNotAllowedException
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.IBinder
import android.provider.Settings
import android.widget.Toast

import com.wt.poclite.ui.Launcher
import com.wt.poclite.ui.R

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import roboguice.util.Ln

class BootStarterService : Service() {
    override fun onBind(intent: Intent): IBinder? {
        // Returning null disallows binding, making this a "started-only" service.
        return null
    }

    override fun onStartCommand(intent: Intent, flags: Int, startId: Int): Int {
        Ln.d("com.wt.poclite.ui Starting on boot")
        // Starting an activity from the background on API 29 and later needs overlay permission,
        // so without it give up; START_NOT_STICKY stops the system from recreating the service.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && !Settings.canDrawOverlays(this)) {
            Ln.e("com.wt.poclite.ui Using android 10+ without overlay drawing permission, we probably can't start service on boot")
            return START_NOT_STICKY
        }
        // This is set before the coroutine is launched, so it is already true during the optional
        // 70-second wait.
        PTTPrefs.setStartedAtBoot(this, true)
        // Nothing shown cancels this scope, so the delayed launch still runs after onStartCommand
        // has returned START_NOT_STICKY.
        CoroutineScope(Dispatchers.Main).launch {
            // Some devices need a long delay before the launcher can be started on boot
            if (com.wt.poclite.service.DeviceCompat.isDelayedStartOnBoot()) {
                Ln.e("com.wt.poclite.ui 70 SEC DELAY")
                delay(70_000)
                Ln.e("com.wt.poclite.ui 70 SEC DELAY DONE")
            }
            val activityIntent = Intent(baseContext, Launcher::class.java)
            // A Service context has no activity task of its own, so starting an activity from it
            // needs NEW_TASK.
            activityIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            this@BootStarterService.startActivity(activityIntent)
        }
        return START_NOT_STICKY
    }

    override fun onTimeout(startId: Int) {
        super.onTimeout(startId)
        Ln.e("onTimeout $startId")
    }

    override fun onCreate() {
        super.onCreate()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            SystemNotifications.bootStarterStart(this)
        }
    }

    companion object {
        fun startService(context: Context) {
            // BackgroundServiceStartNotAllowedException exists only from API 31, so it can be
            // caught by name only on this branch. Older versions catch the broader
            // RuntimeException instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                try {
                    context.startService(Intent(context, BootStarterService::class.java))
                } catch (e: BackgroundServiceStartNotAllowedException) {
                    roboguice.util.Ln.e(e, "com.wt.poclite.ui Failed to start service")
                    Toast.makeText(context, R.string.requiresSyswinPermission, Toast.LENGTH_LONG).show()
                }
            } else {
                try {
                    context.startService(Intent(context, BootStarterService::class.java))
                } catch (e: RuntimeException) {
                    roboguice.util.Ln.e(e, "com.wt.poclite.ui Failed to start service")
                    Toast.makeText(context, R.string.requiresSyswinPermission, Toast.LENGTH_LONG).show()
                }
            }
        }
    }
}
