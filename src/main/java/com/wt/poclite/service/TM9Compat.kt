/*
 * Drives a sysfs node from audio playback events. It writes 1 once on create, then writes 0 every
 * 50 ms on the IO dispatcher while audio plays, and writes 1 again after playback finishes. The
 * two listeners share audioPlaying and repeatJob. The finish listener clears the flag before
 * cancelling, so the loop's finally block sees false and writes the closing 1.
 */
package com.wt.poclite.service

import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import java.io.File
import java.io.FileWriter
import java.io.IOException
import roboguice.util.Ln

class TM9Compat : DeviceCompatImpl {
    private var repeatJob: Job? = null
    /**
     * Set from the listener callbacks and read inside the loop's finally block on an IO thread.
     */
    @Volatile
    var audioPlaying = false

    override fun onCreate(service: PTTService) {
        Ln.i("TM9 onCreate")
        service.lifecycleScope.launch(Dispatchers.IO) {
            writeNodeValue(1)
        }
        service.run {
            PTTListeners.audioStartedPlaying.launchOnEach(this) {
                audioPlaying = true
                Ln.i("TM9 onAudioStartedPlaying")
                // Any earlier loop is cancelled first so only one loop writes at a time; because
                // audioPlaying was just set to true, that loop's finally skips writing 1.
                repeatJob?.cancel()
                repeatJob = lifecycleScope.launch(Dispatchers.IO) {
                    Ln.i("TM9 start writing 0")
                    try {
                        while (isActive) {
                            writeNodeValue(0)
                            delay(50)
                        }
                    } finally {
                        // write 1 one last time
                        if (!audioPlaying) {
                            Ln.i("TM9 audio finished, writing 1")
                            writeNodeValue(1)
                        }
                    }
                }
            }
            PTTListeners.audioFinishedPlaying.launchOnEach(this) {
                Ln.i("TM9 onAudioFinishedPlaying")
                audioPlaying = false
                repeatJob?.cancel()
            }
        }
    }

    fun writeNodeValue(value: Int) {
        val path = "/sys/droi_usb/ptt_en"
        val f = File(path)
        try {
            // If the node does not exist, nothing is written and nothing is logged.
            if (f.exists()) {
                FileWriter(f).use { fw ->
                    fw.write(value.toString())
                    fw.flush()
                }
            }
        } catch (e: IOException) {
            Ln.e(e,"path=$path ,value=$value")
        }
    }

}
