/*
 * Adapts the app to a WP18 device mostly through broadcasts: flashlight, app update, GPS mode and
 * SIM switching are each requested by sending an intent, and no reply is checked. SIM presence is
 * read through TelephonyManager methods looked up by reflection. When power is connected, it can
 * warn with a toast and an alert sound if the power source equals AC_POWER a second later.
 */
package com.wt.poclite.service

import android.content.Context
import android.content.Intent
import android.telephony.TelephonyManager
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import com.wt.poclite.ui.R
import fi.wt.android.MyPhoneStateListener
import fi.wt.android.PTTLocationer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import roboguice.util.Ln

class WP18Compat : DeviceCompatImpl {
    companion object {
        const val AC_POWER = 1
    }
    /**
     * Tracked only locally and starts off, so the first toggle sends status 1. A change made
     * outside this class is not seen, and the next toggle may resend the current state.
     */
    private var ledState = false

    override fun toggleFlashlight() {
        this.ledState = !this.ledState
        PTTService.service.sendBroadcast(Intent("com.wp18.led").putExtra("status", if (ledState) 1 else 0))
    }

    override fun installUpdate(path: String, context: Context): Boolean {
        Ln.d("WP18Compat installUpdate path=$path")
        context.sendBroadcast(Intent("com.dfl.action.UPDATE_APP").putExtra("apk_path", path))
        // Reports success as soon as the broadcast is sent; the outcome of the update is not known
        // here.
        return true
    }


    override fun getSimList(context: Context): List<Boolean> {
        var sim1 = false
        var sim2 = false
        try {
            val method = TelephonyManager::class.java.getMethod("isMultiSimEnabled")
            method.isAccessible = true
            val telephonyManager =
                context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
            val isMultiSim = method.invoke(telephonyManager) as Boolean
            // A single-SIM device reports slot one as present without checking for a card.
            if (!isMultiSim) {
                sim1 = true
            } else {
                val method2 = TelephonyManager::class.java.getMethod("hasIccCard", Integer.TYPE)
                method2.isAccessible = true
                // Slots are indexed 0 and 1. For example, a card only in the second slot yields
                // [false, true].
                sim1 = method2.invoke(telephonyManager, 0) as Boolean
                sim2 = method2.invoke(telephonyManager, 1) as Boolean
            }
        } catch (ex: java.lang.Exception) {
            Ln.e(ex, "hasSimCard failed")
            Toast.makeText(context, "SIM list failed", Toast.LENGTH_LONG).show()
            // Any reflection or cast failure falls back to [false, false] after a toast.
            sim1 = false
            sim2 = false
        }

        return listOf(sim1, sim2)
    }

    override fun checkGPS(context: Context) {
        val cfg = PTTLocationer.getLocationConfig(context)
        // Every mode except OFF sends the same on action, so NETWORK alone also turns GPS on.
        val action = when (cfg) {
            PTTLocationer.LocationConfigValues.NETWORK -> "com.dfl.gps.on"
            PTTLocationer.LocationConfigValues.NETWORK_AND_GPS -> "com.dfl.gps.on"
            PTTLocationer.LocationConfigValues.GPS -> "com.dfl.gps.on"
            PTTLocationer.LocationConfigValues.OFF -> "com.dfl.gps.off"
        }
        Ln.i("Setting WP18 GPS action $action")
        context.sendBroadcast(Intent(action))
    }

    override fun onCreate(service: PTTService) {
        checkGPS(service)
    }

    override fun switchToSim(sim: Int, context: Context) {
        context.sendBroadcast(Intent("unipro.hotkey.sim.switch").putExtra("sim", sim))
        Ln.w("SIMSW switching to sim $sim")
        Toast.makeText(context, "Switching to SIM $sim", Toast.LENGTH_LONG).show()

    }

    override fun onPowerChange(context: Context, connected: Boolean) {
        Ln.i("onPowerChange connected=$connected")
        if (!connected) return
        if (!getValue(PTTPrefs.PREF_wrongChargingPlugWarning)) {
            Ln.i("wrongChargingPlugWarning disabled")
            return
        }
        // Unconfined starts on the calling thread, but after delay it resumes off the main thread,
        // so the toast is routed through the service's lifecycleScope.
        CoroutineScope(Dispatchers.Unconfined).launch {
            delay(1000)
            val powerSource = MyPhoneStateListener.batteryState.powerSource
            if (powerSource == AC_POWER) {
                Ln.e("Warning, use battery plug for charging")
                PTTService.service.lifecycleScope.launch {
                    SystemNotifications.showBigToast(context, R.string.BatteryUSBForCharging)
                }
                // The speakerphone stays on for three seconds around the alert sound and is then
                // turned off again.
                PTTService.service.setSpeakerPhone(true)
                PTTService.service.play(R.raw.callalert_s16)
                delay(3000)
                PTTService.service.setSpeakerPhone(false)
            }
        }
    }
}
