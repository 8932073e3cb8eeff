/*
 * Wraps a native encoder and decoder, held as Long handles from NativeAudioLib, behind the Codec
 * interface, and accepts only an 8000 Hz sample rate. initializeEncoder and initializeDecoder must
 * run before encode and decode so the stored handles are set. deinitializeEncoder releases an
 * encoder and resets the stored handle to 0.
 */
package fi.wt.media

class AMRCodec : Codec {

    private var encoder: Long = 0
    private var decoder: Long = 0

    fun decode(encoded: ByteArray, length: Int, pcmShort16KBuffer: ShortArray, samplerate: Int): Int {
        // Any rate other than 8000 throws instead of decoding.
        if (samplerate == 8000) {
            return NativeAudioLib.decode(encoded, length, pcmShort16KBuffer, decoder)
        } else {
            throw RuntimeException("Sample rate " + samplerate + " not supported")
        }
    }

    override fun encode(pcmShort16KBuffer: ShortArray, length: Int, output: ByteArray, samplerate: Int): Int {
        if (samplerate == 8000) {
            return NativeAudioLib.encode(pcmShort16KBuffer, length, output, encoder)
        } else {
            throw RuntimeException("Sample rate " + samplerate + " Not supported")
        }
    }

    override fun deinitializeEncoder(encoder: Long) {
        // Returns early when no encoder is stored; otherwise it exits the handle passed in and
        // clears the stored one.
        if (this.encoder == 0L) {
            return
        }
        NativeAudioLib.EncoderExit(encoder)
        this.encoder = 0
    }

    fun initializeDecoder(sampleRate: Int): Long {
        // The sampleRate argument is not passed on; the native init always receives 0.
        this.decoder = NativeAudioLib.DecoderInit(0)
        return this.decoder
    }

    override fun initializeEncoder(sampleRate: Int): Long {
        this.encoder = NativeAudioLib.EncoderInit(0)
        return this.encoder
    }

    override val streamCommandEncryptedType: Byte
        get() = DataPackage.StreamCommands.SC_MEDIA_ENDTOEND_AUDIO

    override val streamCommandType: Byte
        get() = DataPackage.StreamCommands.SC_MEDIA_AUDIO

    override fun getEncodedFrameSize(samplesSize: Int): Int {
        // Assumes 14 encoded bytes per unit of samplesSize, so 10 gives 140.
        return samplesSize * 14
    }

    companion object
}
