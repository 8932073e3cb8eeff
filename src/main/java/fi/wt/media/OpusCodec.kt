package fi.wt.media

import roboguice.util.Ln
import fi.wt.media.DataPackage.StreamCommands

class OpusCodec : Codec{
    /**
     * Command type bytes for plain and encrypted Opus streams.
     */
    override val streamCommandType: Byte = StreamCommands.SC_MEDIA_OPUS_AUDIO
    override val streamCommandEncryptedType: Byte = StreamCommands.SC_MEDIA_ENDTOEND_OPUS

    init {
        Ln.i("OPUS codec ready! " + OpusNativeLib.version())
    }

    companion object {}

    override fun getEncodedFrameSize(samplesPerDataFrame: Int): Int {
        // The buffer size is 320 bytes for each sample per frame, so 3 gives 960.
        return samplesPerDataFrame * 320 // codec specific calculation
    }

    /**
     * Initializes the encoder.
     *
     * @param samplesPerDataFrame The amount of samples per data frame. This is the basic interval upon which
     * the encoded data is packed into single messages.
     *
     * @return The handle of the initialized encoder. The handle may need to be passed to encode()
     * methods as the last argument.
     */
    override fun initializeEncoder(samplesPerDataFrame: Int): Long {
        Ln.i("Initialize encoder")
        // samplesPerDataFrame is ignored. encode and deinitializeEncoder use the library's own
        // encoder and never pass the returned handle.
        val enc = OpusNativeLib.EncoderInit()
        Ln.d("Encoder initialized: $enc")
        return enc
    }

    override fun setBitrate(bitrate: Int): Long {
        Ln.i("Setting encoder bitrate")
        // The bitrate is applied through the library, not to a handle.
        val isr = OpusNativeLib.SetBitrate(bitrate)
        Ln.i(isr)
        return isr
    }

    /**
     * Initializes the decoder.
     *
     * @param samplesPerDataFrame The amount of samples per data frame. This is the basic interval upon which
     * the encoded data is packed into single messages.
     *
     * @return The handle of the initialized decoder. The handle may need to be passed to decode()
     * methods as the last argument.
     */
    fun initializeDecoder(samplesPerDataFrame: Int): Long {
        Ln.i("Initialize decoder")
        // decode never passes this handle and uses the library's own decoder.
        val dec = OpusNativeLib.DecoderInit()
        Ln.d("Decoder initialized: $dec")
        return dec
    }

    /**
     * deinitializes the encoder.
     */
    override fun deinitializeEncoder(encoder: Long) {
        OpusNativeLib.EncoderDeinit()
    }

    override fun encode(data: ShortArray, size: Int, encodedData: ByteArray, samplerate: Int): Int {
        return OpusNativeLib.encode(data, size, encodedData)
    }

    fun decode(encodedData: ByteArray, encodedSize: Int, samplesData: ShortArray, samplerate: Int): Int {
        return OpusNativeLib.decode(encodedData, encodedSize, samplesData)
    }
}
