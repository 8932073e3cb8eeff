package start

import android.media.AudioFormat
import android.media.AudioRecord
import android.media.AudioTrack
import android.media.MediaPlayer
import android.net.Uri
import io.github.jaredmdobson.concentus.OpusDecoder
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileDescriptor
import java.io.FileInputStream
import java.net.URL
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.WeakHashMap
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowAudioTrack
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

/** 16-bit PCM WAV, read as mono floats (-1..1) and written from them. */
class Wav(val rate: Int, val mono: FloatArray) {
    companion object {
        fun read(bytes: ByteBuffer): Wav {
            val b = bytes.order(ByteOrder.LITTLE_ENDIAN)
            require(b.remaining() >= 12 && b.getInt(b.position()) == 0x46464952 && b.getInt(b.position() + 8) == 0x45564157) { "not a RIFF WAVE file" }
            b.position(b.position() + 12)
            var channels = 1
            var rate = 8000
            var bits = 16
            var format = 1
            while (b.remaining() >= 8) {
                val id = b.int
                val len = b.int
                val start = b.position()
                if (id == 0x20746d66) { // "fmt "
                    format = b.short.toInt()
                    channels = b.short.toInt()
                    rate = b.int
                    b.position(start + 14)
                    bits = b.short.toInt()
                } else if (id == 0x61746164) { // "data"
                    require(format == 1 && (bits == 16 || bits == 8)) { "only 8 and 16-bit PCM WAV is taken" }
                    val frames = minOf(len, b.remaining()) / (bits / 8) / channels
                    val mono = FloatArray(frames)
                    for (i in 0 until frames) {
                        var sum = 0f
                        for (c in 0 until channels) {
                            sum += if (bits == 16) b.short / 32768f else ((b.get().toInt() and 0xff) - 128) / 128f
                        }
                        mono[i] = sum / channels
                    }
                    return Wav(rate, mono)
                }
                b.position(start + len + (len and 1))
            }
            throw IllegalArgumentException("WAVE file without data")
        }

        fun read(file: File) = read(ByteBuffer.wrap(file.readBytes()))
    }

    fun write(file: File) {
        val b = ByteBuffer.allocate(44 + mono.size * 2).order(ByteOrder.LITTLE_ENDIAN)
        b.putInt(0x46464952).putInt(36 + mono.size * 2).putInt(0x45564157)
        b.putInt(0x20746d66).putInt(16).putShort(1).putShort(1).putInt(rate).putInt(rate * 2).putShort(2).putShort(16)
        b.putInt(0x61746164).putInt(mono.size * 2)
        for (s in mono) b.putShort((s * 32767f).coerceIn(-32768f, 32767f).toInt().toShort())
        file.writeBytes(b.array())
    }

    /** The sample at a fractional position, linearly between its neighbours; silence outside. */
    fun at(pos: Double): Float {
        val i = pos.toInt()
        if (pos < 0 || i >= mono.size) return 0f
        val next = if (i + 1 < mono.size) mono[i + 1] else 0f
        return mono[i] + (next - mono[i]) * (pos - i).toFloat()
    }
}

/** An Ogg Opus file (RFC 7845) decoded by the served Concentus: mono floats at 48 kHz, the encoder's pre-skip dropped. */
object OggOpus {
    fun read(bytes: ByteArray): Wav {
        // The packets, laced across the pages
        val packets = ArrayList<ByteArray>()
        val packet = ByteArrayOutputStream()
        var pos = 0
        while (pos + 27 <= bytes.size) {
            require(String(bytes, pos, 4, Charsets.ISO_8859_1) == "OggS") { "not an Ogg file" }
            val segments = bytes[pos + 26].toInt() and 0xff
            var data = pos + 27 + segments
            for (i in 0 until segments) {
                val len = bytes[pos + 27 + i].toInt() and 0xff
                packet.write(bytes, data, len)
                data += len
                if (len < 255) packets += packet.toByteArray().also { packet.reset() }
            }
            pos = data
        }
        val head = ByteBuffer.wrap(packets.firstOrNull() ?: ByteArray(0)).order(ByteOrder.LITTLE_ENDIAN)
        require(head.remaining() >= 19 && String(head.array(), 0, 8, Charsets.ISO_8859_1) == "OpusHead") { "not an Ogg Opus file" }
        val channels = head.get(9).toInt()
        val preSkip = head.getShort(10).toInt() and 0xffff
        val decoder = OpusDecoder(48000, channels)
        val pcm = ShortArray(5760 * channels)
        val out = ArrayList<Float>()
        // After the OpusHead and OpusTags packets, the audio
        for (p in packets.drop(2)) {
            val n = decoder.decode(p, 0, p.size, pcm, 0, 5760, false)
            for (i in 0 until n) out += (0 until channels).sumOf { pcm[i * channels + it].toDouble() }.toFloat() / 32768f / channels
        }
        return Wav(48000, out.drop(preSkip).toFloatArray())
    }
}

/**
 * The device's microphone: what the person says is the given WAV file, spoken into the microphone
 * while it is open (it goes on from where the last recording stopped; silence once it has all been
 * said). Reads come at the pace of real time, as from a real AudioRecord.
 */
class Mic(private val speech: Wav?) : ShadowAudioRecord.AudioRecordSource, ShadowAudioRecord.AudioRecordSourceProvider {
    private class Open(val rate: Int, val channels: Int) {
        val start = System.nanoTime()
        var frames = 0L
    }

    private val open = WeakHashMap<AudioRecord, Open>()
    private var pos = 0.0
    private val current = ThreadLocal<Open>()

    override fun get(record: AudioRecord): ShadowAudioRecord.AudioRecordSource {
        current.set(synchronized(open) { open.getOrPut(record) { Open(record.sampleRate, record.channelCount) } })
        return this
    }

    private fun next(frames: Int): FloatArray {
        val o = current.get()
        val due = o.start + (o.frames + frames) * 1_000_000_000L / o.rate
        val wait = due - System.nanoTime()
        if (wait > 0) Thread.sleep(wait / 1_000_000, (wait % 1_000_000).toInt())
        o.frames += frames
        val out = FloatArray(frames)
        synchronized(this) {
            if (speech == null) return out
            val step = speech.rate.toDouble() / o.rate
            for (i in 0 until frames) {
                out[i] = speech.at(pos)
                pos += step
            }
        }
        return out
    }

    override fun readInShortArray(audioData: ShortArray, offsetInShorts: Int, sizeInShorts: Int, isBlocking: Boolean): Int {
        val ch = current.get().channels
        val s = next(sizeInShorts / ch)
        for (i in 0 until sizeInShorts / ch * ch) audioData[offsetInShorts + i] = (s[i / ch] * 32767f).toInt().toShort()
        return sizeInShorts / ch * ch
    }

    override fun readInByteArray(audioData: ByteArray, offsetInBytes: Int, sizeInBytes: Int, isBlocking: Boolean): Int {
        val ch = current.get().channels
        val s = next(sizeInBytes / 2 / ch)
        for (i in 0 until sizeInBytes / 2 / ch * ch) {
            val v = (s[i / ch] * 32767f).toInt()
            audioData[offsetInBytes + 2 * i] = v.toByte()
            audioData[offsetInBytes + 2 * i + 1] = (v shr 8).toByte()
        }
        return sizeInBytes / 2 / ch * ch * 2
    }
}

/**
 * The device's speaker, recorded: everything the app plays through AudioTrack (talk bursts) and
 * MediaPlayer (its sound files) is mixed on one time line from the start of the session and
 * written as a 16 kHz mono WAV.
 */
class Speaker(private val file: File) : ShadowAudioTrack.OnAudioDataWrittenListener {
    companion object {
        /** The speaker that MediaPlayer's sounds reach (the last to install the player), and each sound the player was told of. */
        @Volatile var mediaSpeaker: Speaker? = null
        val sounds: MutableMap<ShadowMediaPlayer.MediaInfo, Wav> = java.util.Collections.synchronizedMap(WeakHashMap())
    }

    private val rate = 16000
    private val t0 = System.nanoTime()
    private var mix = FloatArray(rate * 60)
    private var length = 0
    private val cursors = WeakHashMap<Any, Long>()

    override fun onAudioDataWritten(track: AudioTrack, data: ByteArray, format: AudioFormat) {
        val b = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN)
        val ch = maxOf(1, format.channelCount)
        val size = when (format.encoding) {
            AudioFormat.ENCODING_PCM_FLOAT -> 4
            AudioFormat.ENCODING_PCM_8BIT -> 1
            else -> 2
        }
        val mono = FloatArray(data.size / size / ch)
        for (i in mono.indices) {
            var sum = 0f
            for (c in 0 until ch) sum += when (size) {
                4 -> b.float
                1 -> ((b.get().toInt() and 0xff) - 128) / 128f
                else -> b.short / 32768f
            }
            mono[i] = sum / ch
        }
        play(track, Wav(format.sampleRate, mono))
    }

    private fun now() = ((System.nanoTime() - t0) * rate / 1_000_000_000L).toInt()

    /** Mixes the sound in where its player stands: right away, or after what it is still playing. */
    @Synchronized
    fun play(player: Any, sound: Wav) {
        val start = maxOf(now(), (cursors[player] ?: 0L).toInt())
        val n = (sound.mono.size.toLong() * rate / sound.rate).toInt()
        add(sound, start, 0, n, 1f)
        cursors[player] = (start + n).toLong()
    }

    /** Adds (or with sign -1 takes back) the sound's samples [from, n) of the time line's rate, its sample 0 at [at]. */
    private fun add(sound: Wav, at: Int, from: Int, n: Int, sign: Float) {
        if (at + n > mix.size) mix = mix.copyOf(maxOf(mix.size * 2, at + n))
        val step = sound.rate.toDouble() / rate
        for (i in from until n) mix[at + i] += sign * sound.at(i * step)
        if (sign > 0) length = maxOf(length, at + n)
    }

    /** A MediaPlayer's sound: where its sample 0 stands on the time line, and its length there. */
    private class Media(val sound: Wav, val at: Int, val n: Int)
    private val media = WeakHashMap<Any, Media>()

    /** The player started its sound: it plays from [fromMs] on, from now, until it ends or is stopped. */
    @Synchronized
    fun startMedia(player: Any, sound: Wav, fromMs: Int) {
        stopMedia(player)
        val from = (fromMs.toLong() * rate / 1000).toInt()
        val m = Media(sound, now() - from, (sound.mono.size.toLong() * rate / sound.rate).toInt())
        if (from < m.n) add(sound, m.at, from, m.n, 1f)
        media[player] = m
    }

    /** The player stopped: what of its sound lies after now is not heard. */
    @Synchronized
    fun stopMedia(player: Any) {
        val m = media.remove(player) ?: return
        add(m.sound, m.at, maxOf(0, now() - m.at), m.n, -1f)
    }

    @Synchronized
    fun save() {
        Wav(rate, mix.copyOf(maxOf(length, now()))).write(file)
    }

    /** What the player is told of a sound: its real duration; the sound is kept for the player's start (SpeakerMediaPlayer). */
    private fun mediaInfo(sound: Wav) = ShadowMediaPlayer.MediaInfo((sound.mono.size * 1000L / sound.rate).toInt(), 0).also { sounds[it] = sound }

    /**
     * MediaPlayer's part: Robolectric's player plays a file descriptor only when told its length.
     * The sound files the app opens (its raw WAV resources) are read where the descriptor points,
     * or from the resource an android.resource URI names (MediaPlayer.create with a resource id);
     * a file path or an http(s) URL is read from there (WAV, or Ogg Opus). A sound that can't be
     * read ends in the player's error, as on a phone.
     */
    fun installMediaPlayer() {
        mediaSpeaker = this
        val name = DataSource::class.java.getDeclaredField("dataSource").apply { isAccessible = true }
        ShadowMediaPlayer.setMediaInfoProvider { source ->
            val where = name.get(source) as String
            try {
                val bytes = when {
                    where.startsWith("http:") || where.startsWith("https:") -> URL(where).readBytes()
                    where.startsWith("android.resource:") -> RuntimeEnvironment.getApplication().contentResolver.openInputStream(Uri.parse(where))!!.use { it.readBytes() }
                    else -> File(where.removePrefix("file://")).readBytes()
                }
                mediaInfo(if (String(bytes, 0, minOf(4, bytes.size), Charsets.ISO_8859_1) == "OggS") OggOpus.read(bytes) else Wav.read(ByteBuffer.wrap(bytes)))
            } catch (e: Exception) {
                System.err.println("device: media player cannot play $where: $e")
                ShadowMediaPlayer.MediaInfo(0, 0).apply { scheduleErrorAtOffset(0, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_MALFORMED) }
            }
        }
        DataSource.setFileDescriptorTransform { fd: FileDescriptor, offset: Long ->
            val key = "fd:$fd:$offset"
            try {
                val channel = FileInputStream(fd).channel
                val buf = ByteBuffer.allocate(minOf(channel.size() - offset, 4L * 1024 * 1024).toInt())
                channel.read(buf, offset)
                buf.flip()
                ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(key), mediaInfo(Wav.read(buf)))
            } catch (e: Exception) {
                System.err.println("device: media player cannot play $key: $e")
            }
            key
        }
    }
}

/**
 * MediaPlayer's sound on the device's speaker (Robolectric's player keeps only its position): a
 * started sound plays once from where the player stands, and pause(), stop(), reset() and release()
 * stop it; the completion listener is told when it ends (by Robolectric's player).
 */
@Implements(MediaPlayer::class)
class SpeakerMediaPlayer : ShadowMediaPlayer() {
    @Implementation
    override fun start() {
        val wasPlaying = isReallyPlaying
        super.start()
        val sound = getMediaInfo()?.let { Speaker.sounds[it] }
        if (!wasPlaying && isReallyPlaying && sound != null) Speaker.mediaSpeaker?.startMedia(this, sound, currentPositionRaw)
    }

    @Implementation
    override fun _pause() = super._pause().also { Speaker.mediaSpeaker?.stopMedia(this) }

    @Implementation
    override fun _stop() = super._stop().also { Speaker.mediaSpeaker?.stopMedia(this) }

    @Implementation
    override fun _reset() = super._reset().also { Speaker.mediaSpeaker?.stopMedia(this) }

    @Implementation
    override fun _release() = super._release().also { Speaker.mediaSpeaker?.stopMedia(this) }
}
