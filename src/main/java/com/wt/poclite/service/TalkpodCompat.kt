/*
 * Drives a device LED by writing patterns to a sysfs file, and asks device firmware, through
 * broadcast intents, to switch SIMs, toggle airplane mode and install APKs. Listener events, talk
 * changes, login and logout each set an LED pattern. writeDefaultLed then picks the resting
 * pattern from two shared fields, simSwitchTimer and deviceState, so handlers update those fields
 * before asking for the default. Each LED write runs in its own IO coroutine, so writes are not
 * ordered on disk by call order.
 */
package com.wt.poclite.service

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.CountDownTimer
import android.telephony.TelephonyManager
import android.widget.Toast

import java.io.File
import java.io.FileWriter

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import roboguice.util.Ln

class TalkpodCompat : DeviceCompatImpl {
    companion object {
        const val LED_RED_LONG = 1
        const val LED_GREEN_LONG = 2
        const val LED_ON_TWINKLE = 4
    }
    /**
     * Non-null while a SIM switch is in progress; writeDefaultLed gives it priority over
     * deviceState.
     */
    private var simSwitchTimer: CountDownTimer? = null
    private var deviceState = DeviceState.LOGGED_OUT
    private var resetJob: Job? = null

    override fun onCreate(service: PTTService) {
        super.onCreate(service)
        launchOnEach(PTTListeners.audioStartedPlaying, service) {
            deviceState = DeviceState.LOGGED_IN
            ensureNoTimer()
            writeLed(LED_ON_TWINKLE, ledOnMs = 1000, ledOffMs = 0)
        }
        launchOnEach(PTTListeners.audioFinishedPlaying, service) {
            ensureNoTimer()
            writeDefaultLed()
        }
        launchOnEach(PTTListeners.talkError, service) {
            writeLed(LED_RED_LONG, ledOnMs = 1000, ledOffMs = 0)
            resetJob?.cancel()
            // Cancelling the earlier reset means back-to-back errors keep the LED red until 1.5 s
            // after the last error, then restore the resting pattern.
            resetJob = CoroutineScope(Dispatchers.Unconfined).launch {
                delay(1500)
                writeDefaultLed()
            }
        }
    }

    /**
     * Callers run this before writeDefaultLed when the switch counts as over, because otherwise
     * the resting pattern would stay the twinkle.
     */
    fun ensureNoTimer() {
        simSwitchTimer?.cancel()
        simSwitchTimer = null
    }

    override fun onMeTalk(talking: Boolean, context: Context) {
        if (talking) {
            writeLed(LED_GREEN_LONG, ledOnMs = 1000, ledOffMs = 0)
        } else writeDefaultLed()
    }

    override fun onLogin(context: Context) {
        deviceState = DeviceState.LOGGED_IN
        ensureNoTimer()
        writeDefaultLed()
    }

    fun onLogout() {
        deviceState = DeviceState.LOGGED_OUT
        ensureNoTimer()
        writeDefaultLed()
    }

    private fun writeDefaultLed() {
        Ln.d("writing default led, deviceState ${deviceState} simSwitchTimer ${simSwitchTimer!=null}")
        // Branch order matters: a logged-in device in mid SIM switch shows the twinkle, not green.
        when {
            simSwitchTimer != null -> writeLed(LED_ON_TWINKLE)
            deviceState == DeviceState.LOGGED_IN -> writeLed(LED_GREEN_LONG)
            deviceState == DeviceState.LOGGED_OUT -> writeLed(LED_RED_LONG)
        }
    }

    override fun onFirstLaunch(editor: SharedPreferences.Editor) {
        editor.putBoolean(PTTPrefs.PREF_preventKeyguard, false)
    }


    /**
     * Only the exact long-press action string counts; any other SOS event is logged and rejected.
     */
    fun isValidSosEvent(event: String): Boolean {
        return if (event == "com.talkpod.sos.long") {
            true
        } else {
            Ln.i("Waiting for com.talkpod.sos.long event")
             false
        }
    }

    /**
     * Writes "status,on,off,0xffff"; for example, writeLed(LED_GREEN_LONG) writes
     * "2,1000,8000,0xffff". If the file is missing, the write is only logged and nothing else
     * happens.
     */
    private fun writeLed(status: Int, ledOnMs: Int = 1000, ledOffMs: Int = 8000) {
        CoroutineScope(Dispatchers.IO).launch {
            val value = "$status,$ledOnMs,$ledOffMs,0xffff"
            Ln.d("writeLed value=$value")
            val filePath = "/sys/lamp_aw2013/aw2013led"
            try {
                val file = File(filePath)
                if (!file.exists()) {
                    Ln.e("file not found, path=$filePath")
                    return@launch
                }
                FileWriter(file).use {
                    it.write(value)
                }
            } catch (e: Exception) {
                Ln.e( e,"write error, path=$filePath, value=$value")
            }
        }
    }

    /**
     * Returns card presence for slots 0 and 1. A single-SIM device reports [true, false] without
     * checking its card, and any reflection failure yields [false, false].
     */
    override fun getSimList(context: Context): List<Boolean> {
        try {
            val method = TelephonyManager::class.java
                .getMethod("isMultiSimEnabled")
            val tm = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
            method.isAccessible = true
            val isMultiSim = method.invoke(tm) as Boolean
            if (!isMultiSim)
                return listOf(true, false)

            val hasIccMethod = TelephonyManager::class.java
                .getMethod("hasIccCard", Int::class.java)
            hasIccMethod.isAccessible = true
            val sim0 = hasIccMethod.invoke(tm, 0) as Boolean
            val sim1 = hasIccMethod.invoke(tm, 1) as Boolean
            return listOf(sim0, sim1)
        } catch (e: Exception) {
            Ln.e(e, "hasSimCard failed")
        }
        return arrayOf(false, false).asList()
    }

    override fun switchToSim(subId: Int, context: Context) {
        // The timer runs 120 s and ticks every 10 s, logging only. onFinish clears the field so
        // the resting pattern falls back to deviceState. The timer is assigned before the
        // writeDefaultLed call below, so the twinkle shows at once.
        simSwitchTimer = object : CountDownTimer(120000, 10000) {
            override fun onTick(millisUntilFinished: Long) {
                Ln.d("simSwitchTimer tick $millisUntilFinished")
            }

            override fun onFinish() {
                Ln.d("simSwitchTimer finished")
                simSwitchTimer = null
                writeDefaultLed()
            }
        }.start()
        writeDefaultLed()
        val intent = Intent("talkpod.switch.sim")
        intent.putExtra("subId", subId)
        context.sendBroadcast(intent)
        // Airplane mode is turned on, then off one second later, by separate firmware broadcasts.
        setAirplaneMode(context, 1)
        CoroutineScope(Dispatchers.Unconfined).launch {
            delay(1000)
            setAirplaneMode(context, 0)
        }
        Ln.w("SIMSW switching to sim $subId")
        Toast.makeText(context, "Switching to SIM $subId", Toast.LENGTH_LONG).show()
    }

    private fun setAirplaneMode(context: Context, value: Int) {
        Ln.i("setAirplaneMode value: $value")
        val intent = Intent().apply {
            action = "com.talkpod.action.AIR_PLANE"
            putExtra("state", value)
        }
        context.sendBroadcast(intent)
    }

    /**
     * Returns true as soon as the broadcast is sent; it does not report whether the install
     * succeeded.
     */
    override fun installUpdate(path: String, context: Context): Boolean {
        val intent = Intent("com.talkpod.action.SLIENT_INSTALL_APK")
        intent.putExtra("apk_path", path)
        context.sendBroadcast(intent)
        return true
    }

    private enum class DeviceState { LOGGED_IN, LOGGED_OUT }
}
