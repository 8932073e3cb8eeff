// Stands in for the Kotlin side and native code of the audio wrapper that AMRCodec and Codec call:
// the 8 kHz / 48 kHz resamplers (real resampling, a windowed-sinc filter) and the AMR-NB codec.
// No served package provides AMR-NB, so its encoder and decoder here are plain stand-ins that
// keep the audio flowing: each 20 ms frame of 160 samples becomes a 14-byte frame in AMR's storage
// format (a MR515 frame header and 13 bytes), which carries the loudness of 13 slices of the frame;
// the decoder gives back noise of that loudness, 160 samples a frame, so a talk burst is heard
// for as long as it lasts but its words are not.
package fi.wt.media

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.floor
import kotlin.math.ln
import kotlin.math.pow
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.sqrt
import kotlin.random.Random

object NativeAudioLib {
    private const val FRAME_SAMPLES = 160
    private const val SLICES = 13
    // Frame type 1 (MR515) with the quality bit set, as AMR's storage format writes it.
    private const val MR515_HEADER = (1 shl 3) or 0x04
    // Payload bytes per frame type 0..15 (MR475..MR122, SID, and NO_DATA), after the header byte.
    private val payloadBytes = intArrayOf(12, 13, 15, 17, 19, 20, 26, 31, 5, 0, 0, 0, 0, 0, 0, 0)

    private val nextHandle = AtomicLong(1)
    private val handles = ConcurrentHashMap.newKeySet<Long>()

    private fun newHandle(): Long = nextHandle.getAndIncrement().also { handles.add(it) }

    fun EncoderInit(dtx: Int): Long = newHandle()

    fun DecoderInit(unused: Int): Long = newHandle()

    fun EncoderExit(encoder: Long) {
        handles.remove(encoder)
    }

    /**
     * Encodes the whole 20 ms frames of the length samples. Returns the bytes written, or -1 for an
     * unknown handle.
     */
    fun encode(pcm: ShortArray, length: Int, output: ByteArray, encoder: Long): Int {
        if (encoder !in handles) return -1
        var out = 0
        var frame = 0
        while (frame + FRAME_SAMPLES <= length && out + 1 + SLICES <= output.size) {
            output[out++] = MR515_HEADER.toByte()
            for (s in 0 until SLICES) {
                val from = frame + s * FRAME_SAMPLES / SLICES
                val to = frame + (s + 1) * FRAME_SAMPLES / SLICES
                var sum = 0.0
                for (i in from until to) sum += pcm[i].toDouble() * pcm[i]
                val rms = sqrt(sum / (to - from))
                output[out++] = (ln(1 + rms) / ln(2.0) * 16).roundToInt().coerceAtMost(255).toByte()
            }
            frame += FRAME_SAMPLES
        }
        return out
    }

    /**
     * Decodes the frames of the length bytes, 160 samples each. Returns the samples written, or -1
     * for an unknown handle. Frames of other types than this encoder's give silence.
     */
    fun decode(encoded: ByteArray, length: Int, pcm: ShortArray, decoder: Long): Int {
        if (decoder !in handles) return -1
        var pos = 0
        var written = 0
        while (pos < length && written + FRAME_SAMPLES <= pcm.size) {
            val type = (encoded[pos].toInt() shr 3) and 0x0f
            val size = payloadBytes[type]
            if (pos + 1 + size > length) break
            for (i in 0 until FRAME_SAMPLES) {
                pcm[written + i] = if (type == 1) {
                    val level = encoded[pos + 1 + i * SLICES / FRAME_SAMPLES].toInt() and 0xff
                    val rms = 2.0.pow(level / 16.0) - 1
                    // Uniform noise in [-sqrt(3), sqrt(3)] has unit RMS.
                    (rms * (Random.nextDouble() * 2 - 1) * sqrt(3.0)).coerceIn(-32768.0, 32767.0).toInt().toShort()
                } else {
                    0
                }
            }
            written += FRAME_SAMPLES
            pos += 1 + size
        }
        return written
    }

    fun upsample8to48(pcm8k: ShortArray, pcm48k: ShortArray): Int =
        resample(pcm8k, pcm48k, minOf(pcm48k.size, pcm8k.size * 6), 1.0 / 6, 1.0)

    fun downsample(pcm48k: ShortArray, pcm8k: ShortArray): Int =
        resample(pcm48k, pcm8k, minOf(pcm8k.size, pcm48k.size / 6), 6.0, 1.0 / 6)

    private const val LOBES = 8

    /**
     * Band-limited resampling with a Lanczos kernel: output sample n lies at input position n * step;
     * cutoff is the kernel's bandwidth relative to the input's Nyquist rate. Samples beyond the
     * buffer's ends repeat its edge samples. Returns the samples written.
     */
    private fun resample(input: ShortArray, output: ShortArray, count: Int, step: Double, cutoff: Double): Int {
        if (input.isEmpty()) return 0
        val reach = LOBES / cutoff
        for (n in 0 until count) {
            val t = n * step
            var sum = 0.0
            var weights = 0.0
            for (k in floor(t - reach).toInt() + 1..floor(t + reach).toInt()) {
                val w = lanczos((t - k) * cutoff)
                sum += w * input[k.coerceIn(0, input.size - 1)]
                weights += w
            }
            output[n] = (sum / weights).roundToInt().coerceIn(-32768, 32767).toShort()
        }
        return count
    }

    private fun lanczos(x: Double): Double {
        if (abs(x) < 1e-9) return 1.0
        if (abs(x) >= LOBES) return 0.0
        val px = PI * x
        return LOBES * sin(px) * sin(px / LOBES) / (px * px)
    }
}
