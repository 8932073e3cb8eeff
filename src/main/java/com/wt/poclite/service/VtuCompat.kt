/*
 * Drives three sysfs LEDs from push-to-talk events. Each callback maps one event to one LED colour
 * and passes its on/off state to writeLed, which never throws to the caller.
 */
package com.wt.poclite.service

import android.content.Context
import java.io.File
import java.io.FileWriter
import roboguice.util.Ln

class VtuCompat: DeviceCompatImpl {

    /**
     * Writes "1" or "0" to the LED's brightness file. A missing file or any write error is only
     * logged, so the LED keeps its previous state.
     */
    private fun writeLed(ledName: String, value: Boolean) {
        val path = "/sys/class/leds/$ledName/brightness"
        try {
            val ledFile = File(path)
            if (!ledFile.exists()) {
                Ln.e("file not found, path=$path")
                return
            }

            val ledOn = if (value) "1" else "0"
            FileWriter(ledFile).use { fw -> fw.write(ledOn) }
        } catch (ex: Exception) {
            Ln.e(ex, "write error, path=$path, value=$value")
        }
    }
    override fun onMeTalk(speaking: Boolean, context: Context) {
        writeLed("green", speaking)
    }

    override fun onOtherTalk(speaking: Boolean, context: Context) {
        writeLed("yellow", speaking)
    }

    override fun onConnected(connected: Boolean, context: Context) {
        writeLed("red", connected)
    }
}
