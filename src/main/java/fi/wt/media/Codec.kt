/*
 * Declares what media senders need from a codec: encode PCM, create and release a native encoder
 * handle, size output buffers, and choose the stream command byte for plain or encrypted audio.
 * Resampling between 8 kHz and 48 kHz defaults to NativeAudioLib, and setBitrate defaults to
 * returning 0.
 */
package fi.wt.media

interface Codec {

    fun encode(pcmShort16KBuffer: ShortArray, length: Int, output: ByteArray, samplerate: Int): Int
    fun deinitializeEncoder(encoder: Long)
    fun initializeEncoder(sampleRate: Int): Long
    fun getEncodedFrameSize(samplesSize: Int): Int

    fun setBitrate(bitrateFor8k: Int): Long {
        return 0
    }

    val streamCommandEncryptedType: Byte
    val streamCommandType: Byte

    fun resample8kto48k(pcmShort8kBuffer: ShortArray, pcmShort48kBuffer: ShortArray): Int {
        return NativeAudioLib.upsample8to48(pcmShort8kBuffer, pcmShort48kBuffer)
    }

    fun resample48kTo8k(pcmShort48kBuffer: ShortArray, pcmShort8kBuffer: ShortArray): Int {
        return NativeAudioLib.downsample(pcmShort48kBuffer, pcmShort8kBuffer)
    }
}
