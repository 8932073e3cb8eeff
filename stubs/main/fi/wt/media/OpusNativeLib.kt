// Stands in for the Kotlin side and native code (libopus over JNI) of the Opus wrapper that
// OpusCodec calls. Encoding and decoding hand on to the pure-Java Concentus codec. The library
// keeps one encoder and one decoder of its own, mono at 8 kHz (the rate the codec's callers send
// and play, see Codec.setBitrate's bitrateFor8k); each encode call makes one Opus packet of the
// samples it is given (2.5, 5, 10, 20, 40 or 60 ms), and each decode call decodes one packet.
package fi.wt.media

import io.github.jaredmdobson.concentus.CodecHelpers
import io.github.jaredmdobson.concentus.OpusApplication
import io.github.jaredmdobson.concentus.OpusDecoder
import io.github.jaredmdobson.concentus.OpusEncoder
import io.github.jaredmdobson.concentus.OpusError
import io.github.jaredmdobson.concentus.OpusException
import roboguice.util.Ln

object OpusNativeLib {
    const val SAMPLE_RATE = 8000

    private var encoder: OpusEncoder? = null
    private var decoder: OpusDecoder? = null

    fun version(): String = CodecHelpers.GetVersionString()

    fun EncoderInit(): Long {
        // At complexity 5 and above Concentus stops on some loud voiced input with an AssertionError
        // (an overflow check libopus does not make), and the encoder stays broken; 4 encodes on.
        val enc = OpusEncoder(SAMPLE_RATE, 1, OpusApplication.OPUS_APPLICATION_VOIP).apply { complexity = 4 }
        encoder = enc
        return System.identityHashCode(enc).toLong()
    }

    fun SetBitrate(bitrate: Int): Long {
        val enc = encoder ?: return OpusError.OPUS_INVALID_STATE.toLong()
        return try {
            enc.bitrate = bitrate
            OpusError.OPUS_OK.toLong()
        } catch (e: IllegalArgumentException) {
            Ln.e(e, "Opus bitrate $bitrate")
            OpusError.OPUS_BAD_ARG.toLong()
        }
    }

    fun DecoderInit(): Long {
        val dec = OpusDecoder(SAMPLE_RATE, 1)
        decoder = dec
        return System.identityHashCode(dec).toLong()
    }

    /**
     * The encoder's delay at 48 kHz, which players skip at the start (OpusPackerLib's pre-skip).
     */
    internal fun lookahead48k(): Int = (encoder?.lookahead ?: 0) * 48000 / SAMPLE_RATE

    fun EncoderDeinit() {
        encoder = null
    }

    /**
     * Encodes size samples into one packet. Returns its length in bytes, or a negative Opus error.
     */
    fun encode(data: ShortArray, size: Int, encodedData: ByteArray): Int {
        val enc = encoder ?: return OpusError.OPUS_INVALID_STATE
        return try {
            enc.encode(data, 0, size, encodedData, 0, encodedData.size)
        } catch (e: OpusException) {
            Ln.e(e, "Opus encode of $size samples")
            OpusError.OPUS_BAD_ARG
        }
    }

    /**
     * Decodes one packet. Returns the number of samples written, or a negative Opus error.
     */
    fun decode(encodedData: ByteArray, encodedSize: Int, samplesData: ShortArray): Int {
        val dec = decoder ?: return OpusError.OPUS_INVALID_STATE
        return try {
            dec.decode(encodedData, 0, encodedSize, samplesData, 0, samplesData.size, false)
        } catch (e: OpusException) {
            Ln.e(e, "Opus decode of $encodedSize bytes")
            OpusError.OPUS_INVALID_PACKET
        }
    }
}
