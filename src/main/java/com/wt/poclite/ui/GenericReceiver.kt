/*
 * Routes boot, hardware-key, installer-result and chat-message broadcasts to the PTT service. Boot
 * completion can clear the stored password and start the boot starter as a foreground service. Key
 * reports become PTT down/up or SOS calls. An installer result triggers a service lookup, with an
 * optional delay. A message intent is forwarded to a group. Every service access goes through
 * getPTTService, which returns null and starts the service when none is bound, so that event is
 * dropped. Any action that doesn't return early ends by aborting an ordered broadcast.
 */
package com.wt.poclite.ui

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build

import androidx.core.content.ContextCompat

import com.wt.poclite.data.ContactList
import com.wt.poclite.service.BootStarterService
import com.wt.poclite.service.DeviceCompat
import com.wt.poclite.service.PTTPrefs
import com.wt.poclite.service.PTTService
import com.wt.poclite.service.setValue

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import roboguice.util.Ln

class GenericReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // An intent without an action returns before the abort, so an ordered broadcast continues
        // to other receivers.
        val action = intent.action ?: return
        Ln.e("com.wt.poclite.ui Got Generic Event $action isOrdered ${isOrderedBroadcast} extras ${intent.extras}" )
        when (action) {
            Intent.ACTION_BOOT_COMPLETED -> {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
                    val active = PTTApplication.isActive
                    Ln.e("Android 15 boot completed received on every app start, application started?: $active")
                    // When the application is already active, nothing below runs: the password is
                    // kept and no service is started.
                    if (active) return
                }

                // This runs before the auto-start check, so the password is cleared even when
                // auto-start is off.
                if (FlavorConfigBase.hasFeature(FlavorConfigBase.Features.CLEAR_PASSWORD_ON_BOOT)) setValue(PTTPrefs.PREF_password, "")
                if (!PTTPrefs.getBoolean(PTTPrefs.PREF_autoStartOnBoot)) {
                    return
                }
                ContextCompat.startForegroundService(context, Intent(context, BootStarterService::class.java))
            }
            "com.samsung.android.knox.intent.action.HARD_KEY_REPORT" -> {
                val keyCode = intent.getIntExtra("com.samsung.android.knox.intent.extra.KEY_CODE", -1)
                val keyReportType = intent.getIntExtra("com.samsung.android.knox.intent.extra.KEY_REPORT_TYPE", -1)
                Ln.i("com.samsung.android.knox.intent.action.HARD_KEY_REPORT "
                        + "keyCode $keyCode keyReportType $keyReportType "
                        + "isOrdered ${isOrderedBroadcast} extras ${intent.extras}" )

                // A null service here means the service was not bound or is muted. The key event
                // is lost, and the early return also skips abortBroadcast.
                val pttService = getPTTService(context, this)
                if (pttService == null) {
                    return
                }
                // 1015 = PTT key, 1079 = SOS key; report type 1 = down, 2 = up
                when (keyCode) {
                    1015 -> {
                        when (keyReportType) {
                            1 -> pttService.onExternalPTTButtonDown()
                            2 -> pttService.onExternalPTTButtonUp()
                        }
                    }
                    1079 -> {
                        // Only the down report triggers SOS; an up report for 1079, or any other
                        // key code, does nothing.
                        when (keyReportType) {
                            1 -> pttService.onSosButtonPressed()
                        }
                    }
                }
            }
            "com.rich.action_INSTALLER_APK_RESULT_INTERFACE_SET" -> {
                val status = intent.getIntExtra(
                    "com.rich.extra_INSTALLE_RRESULT_INTERFACE_SET_STATE", -1
                )
                val packageName =
                    intent.getStringExtra("com.rich.extra_INSTALLE_RRESULT_INTERFACE_SET_PACKAGE_NAME")
                val message = if (packageName != null) packageName else "error"
                Ln.e("com.wt.poclite.ui Installer APK result $status package $message")
                // The coroutine outlives onReceive, which has already returned and aborted by the
                // time the delay ends. The lookup result is discarded; the call only matters for
                // starting the service when it is not bound.
                CoroutineScope(Dispatchers.Main).launch {
                if (DeviceCompat.isDelayedStartOnBoot()) {
                    Ln.e("com.wt.poclite.ui 2 SEC DELAY")
                    delay(2000)
                    Ln.e("com.wt.poclite.ui 2 SEC DELAY DONE")
                }
                    getPTTService(context, this@GenericReceiver)
                }
            }
            "fi.wt.ptt.MESSAGE_TO_CURRENT_GROUP" -> {
                Ln.d("fi.wt.ptt Received message to current group")
                shouldSendMessage(context, intent, this)
            }
        }
        if (isOrderedBroadcast) {
            Ln.i("com.wt.poclite.ui Aborting broadcast so no other app can process it")
            abortBroadcast()
        }
    }
    companion object {
        fun getPTTService(context: Context, receiver: BroadcastReceiver) : PTTService? {
            // peekService only returns a binder for a service that is already bound, and never
            // starts it, so null means starting it is this method's job.
            val binder = receiver.peekService(context, Intent(context, PTTService::class.java))
            if (binder == null) {
                Ln.i("com.wt.poclite.ui Starting PTT service")
                BootStarterService.startService(context)
                return null
            }
            // The cast expects the in-process LocalBinder returned by PTTService.
            val pttService = (binder as PTTService.LocalBinder).service
            // A muted service is reported as null, so callers treat it the same as a missing one.
            if (pttService.isMute) {
                Ln.i("com.wt.poclite.ui client muted, ignoring button press")
                return null
            }
            return pttService

        }



        private fun shouldSendMessage(context: Context, intent: Intent, receiver: BroadcastReceiver) {
            if (PTTPrefs.getBoolean(PTTPrefs.PREF_exchangeChatMessages)) {
                val pttService = getPTTService(context, receiver)
                if (pttService != null) {
                    // A missing MESSAGE extra sends an empty message. If getAnyGroup returns null,
                    // nothing is sent.
                    val message = intent.getStringExtra("MESSAGE") ?: ""
                    ContactList.getAnyGroup()?.let {
                        pttService.sendGroupMessage(it.id, message)
                    }
                }
            } else {
                Ln.i("com.wt.poclite.ui not receiving chat messages")
            }
        }

    }
}
