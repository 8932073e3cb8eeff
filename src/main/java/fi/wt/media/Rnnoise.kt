/*
 * Pairs noise canceller settings with sample rates, picks one for a few known device models, and
 * passes frames of 16-bit samples to one of two native libraries, with a pass-through when the
 * second one cannot run on the device.
 */
package fi.wt.media

import android.os.Build
import com.wt.poclite.service.PTTPrefs
import roboguice.util.Ln

class Rnnoise {
    sealed class CancellerAndSR(val canceller:PTTPrefs.NoiseCanceller, val samplerate:Int)
    data object V1low : CancellerAndSR(PTTPrefs.NoiseCanceller.RNNOISE1, 8000)
    data object V1high : CancellerAndSR(PTTPrefs.NoiseCanceller.RNNOISE1, 48000)
    data object Good : CancellerAndSR(PTTPrefs.NoiseCanceller.RNNOISE2, 48000)
    data object Disabled : CancellerAndSR(PTTPrefs.NoiseCanceller.DISABLED, 8000)

    companion object {
        val cancellerByModel: Map<String, CancellerAndSR> by lazy {
            mapOf(
                "MCPTT-1" to V1low,
                "MCPTT-1-XC" to V1low,
                "P3" to V1high,
                "Pixel 6a" to Good
            )
        }
        /**
         * Computed once per process: false on model P3 and on any device listing neither 32-bit
         * nor 64-bit ARM ABI, such as an x86-only emulator.
         */
        val supportsV2: Boolean by lazy {
            Build.MODEL != "P3" && (Build.SUPPORTED_ABIS.contains("armeabi-v7a") || Build.SUPPORTED_ABIS.contains("arm64-v8a"))
        }
    }

    fun process1(noisydata: ShortArray, denoiseddata: ShortArray): Int {
        return RnnoiseNativeLibv1.process(noisydata, denoiseddata)
    }

    fun process2(noisydata: ShortArray, denoiseddata: ShortArray): Int {
        if (!supportsV2) {
            Ln.e("RNNOISE2 not supported on this device")
            // Without v2 support the noisy frame is copied through unchanged and 0 is returned, so
            // the caller still gets a filled output frame.
            System.arraycopy(noisydata, 0, denoiseddata, 0, noisydata.size)
            return 0
        }
        return RnnoiseNativeLib.process(noisydata, denoiseddata)
    }
}
