// Stands in for the Kotlin side and native code of the two RNNoise noise cancellers that Rnnoise
// calls (RnnoiseNativeLib, version 2, and RnnoiseNativeLibv1). No served package provides RNNoise,
// so both are plain stand-ins that keep the audio flowing: they pass the audio through unchanged,
// as Rnnoise.process2 does where version 2 is not supported, and return 0 as it does.
package fi.wt.media

object RnnoiseNativeLib {
    fun process(noisydata: ShortArray, denoiseddata: ShortArray): Int {
        System.arraycopy(noisydata, 0, denoiseddata, 0, minOf(noisydata.size, denoiseddata.size))
        return 0
    }
}

object RnnoiseNativeLibv1 {
    fun process(noisydata: ShortArray, denoiseddata: ShortArray): Int = RnnoiseNativeLib.process(noisydata, denoiseddata)
}
