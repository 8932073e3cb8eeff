/*
 * Adapts the push-to-talk service to the ST100R device. It lights green and red LEDs by broadcast
 * when the local user or others talk, accepts one SOS intent action, and sends a login broadcast.
 * It also turns knob positions into next or previous group steps. onCreate stores the service and
 * seeds the last knob position from a text file; after onDestroy clears the service, knob events
 * no longer change groups. Many other overrides just delegate to DeviceCompatImpl.
 */
package com.wt.poclite.service

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Build
import android.view.KeyEvent

import java.io.File
import java.io.FileReader
import java.io.IOException

import roboguice.util.Ln

/***
 * Device compatibility for the ST100R: talk LEDs, SOS key and the group selection knob.
 */

class ST100RCompat : DeviceCompatImpl {
    companion object {}
    private var mBoundService: PTTService? = null
    /**
     * -1 means no known knob position; it stays -1 when the knob file is missing, unreadable or
     * not a number.
     */
    private var previousKnobValue: Int = -1
    override fun getSimList(context: Context): MutableList<*> = super.getSimList(context)

    override fun switchToSim(sim: Int, context: Context): Unit =
        super.switchToSim(sim, context)


    override fun onVolKeyDown(ev: KeyEvent) = super.onVolKeyDown(ev)
    override fun installUpdate(filepath: String, context: Context): Boolean =
        super.installUpdate(filepath, context)

    override fun needsPackageInstallPermission(): Boolean =
        super.needsPackageInstallPermission()

    override fun setWifi(ssid: String, password: String) = super.setWifi(ssid, password)

    override fun checkGPS(context: Context) = super.checkGPS(context)

    /**
     * First-launch defaults: the SOS target is disabled on every model, while
     * wake-on-incoming-talkburst is set only for the listed models, on for one and off for the
     * other two.
     */
    override fun onFirstLaunch(editor: SharedPreferences.Editor){
        putEnum(editor, PTTPrefs.PREF_sosTarget, PTTPrefs.SosTarget.DISABLED)
        when (Build.MODEL) {
            "t196_37m_34g_s_m0" -> {
                putBoolean(editor, PTTPrefs.PREF_wakeOnIncomingTalkburst, true)
            }
            "T710A", "T522A" -> {
                putBoolean(editor, PTTPrefs.PREF_wakeOnIncomingTalkburst, false)
            }

        }
    }
    override fun onPowerChange(context: Context, connected: Boolean)
            = super.onPowerChange(context, connected)

    override fun onConnected(connected: Boolean, context: Context)
            = super.onConnected(connected, context)
    override fun toggleFlashlight() {
        super.toggleFlashlight()
    }

    /**
     * Every candidate event is logged, including rejected ones; only the SOS key's down action is
     * accepted.
     */
    override fun isValidSosEvent(event: String): Boolean {
        Ln.e("Possible SOS event $event")
        if (event == "android.intent.action.SOS.down") {
            return true
        }
        return false
    }

    override fun onLogin(context: Context) {
        context.sendBroadcast(Intent("com.dfl.login"))
    }

    /****
     * Broadcasts that turn the green and red LEDs on and off
     */
    override fun onMeTalk(myTalking: Boolean, context: Context) {
        if (myTalking){
            Ln.e("Turning on green led for me talk")
            context.sendBroadcast(Intent("com.intent.greenled.on"))
        } else {
            Ln.e("Turning off green led for me talk")
            context.sendBroadcast(Intent("com.intent.greenled.off"))
        }
    }
    override fun onOtherTalk(otherTalking: Boolean, context: Context) {
        if (otherTalking){
            Ln.e("Turning on red led for other talk")
            context.sendBroadcast(Intent("com.intent.redled.on"))
        } else {
            Ln.e("Turning off red led for other talk")
            context.sendBroadcast(Intent("com.intent.redled.off"))
        }
    }
    override fun onCreate(service: PTTService) {
        mBoundService = service
        // Initialize the previous value from the file
        val knobFile = File("/mnt/sdcard/AirTalkee/data knob.txt")
        if (knobFile.exists()) {
            try {
                FileReader(knobFile).use { reader ->
                    val value = reader.readText().trim()
                    // Trimming removes a trailing newline before parsing; non-numeric content
                    // falls back to -1.
                    previousKnobValue = value.toIntOrNull() ?: -1
                    Ln.i("Initial knob value: $previousKnobValue")
                }
            } catch (e: IOException) {
                // A read failure leaves the position at -1 while the service reference is still
                // kept.
                Ln.e(e, "Could not read knob file")
            }
        } else {
            Ln.e("Knob file not found at /mnt/sdcard/AirTalkee/data knob.txt")
        }
    }

    override fun onDestroy() {
        mBoundService = null
    }

    /**
     * Moves at most one group per event, whatever the size of the jump (3→7 is one step forward),
     * stores the new position and always returns true. With a stored -1 the first reading of 0 or
     * more counts as an increase.
     */
    override fun onKnobValue(frequencyNum: Int): Boolean {
        // Handle group selection knob changes
        Ln.e("Selecting next group, frequencyNum=$frequencyNum")
        // The wrap checks run first: 16 followed by a value below 8, e.g. 16→1, is read as one
        // step forward rather than a large drop; a reading of exactly 8 falls through to the plain
        // comparison.
        val previousValue = previousKnobValue

        // Check for wrap-around cases first
        if (previousValue == 16 && frequencyNum < 8) {
            mBoundService?.groupModel?.selectGroupRelativeToCurrentGroup { it + 1 }
            previousKnobValue = frequencyNum
            return true
        } else if (previousValue == 1 && frequencyNum > 8) {
            // Likewise, 1 followed by a value above 8, e.g. 1→16, is one step back.
            mBoundService?.groupModel?.selectGroupRelativeToCurrentGroup { it - 1 }
            previousKnobValue = frequencyNum
            return true
        }

        // Check if the value is increasing or decreasing
        if (frequencyNum > previousValue) {
            // Increasing
            mBoundService?.groupModel?.selectGroupRelativeToCurrentGroup { it + 1 }
        } else if (frequencyNum < previousValue) {
            // Decreasing
            mBoundService?.groupModel?.selectGroupRelativeToCurrentGroup { it - 1 }
        }
        // If frequencyNum == previousValue, do nothing (no change)
        // Update the stored value
        previousKnobValue = frequencyNum
        return true
    }
}
