// Stands in for the Kotlin side and native code of the Ogg packer that OpusPacker calls: it writes
// the Opus packets it is given into an Ogg Opus file (RFC 7845): an OpusHead page, an OpusTags
// page, then the packets in pages with their granule positions, the last page marked as the end
// of the stream. The OpusTags page carries the burst's length as a `Duration=<n>ms` comment, at the
// offset where the talk history reads it (TalkHistoryViewModel), filled in on close. Files are
// open by path between create and close.
package fi.wt.media

import io.github.jaredmdobson.concentus.CodecHelpers
import io.github.jaredmdobson.concentus.OpusPacketInfo
import java.io.ByteArrayOutputStream
import java.io.FileOutputStream
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Locale
import kotlin.random.Random
import roboguice.util.Ln

object OpusPackerLib {
    private const val PAGE_BYTES = 4096
    /** Where the talk history reads the Duration comment: after the OpusHead page (47 bytes), the
     *  OpusTags page's header (28), its magic, vendor length, vendor, comment count and length. */
    private const val DURATION_AT = 142
    private const val HEAD_PAGE = 47
    private const val DURATION = "Duration=%010dms"

    private class OggFile(path: String) {
        val out = FileOutputStream(path)
        val serial = Random.nextInt()
        var sequence = 0
        var granule = 0L
        val packets = ArrayList<ByteArray>()
        var tagsPage = ByteArray(0)
        val preSkip = OpusNativeLib.lookahead48k()

        fun writePage(pagePackets: List<ByteArray>, flags: Int, granulePos: Long): ByteArray {
            val lacing = ByteArrayOutputStream()
            for (p in pagePackets) {
                repeat(p.size / 255) { lacing.write(255) }
                lacing.write(p.size % 255)
            }
            val body = pagePackets.sumOf { it.size }
            val page = ByteBuffer.allocate(27 + lacing.size() + body).order(ByteOrder.LITTLE_ENDIAN)
            page.put("OggS".toByteArray()).put(0).put(flags.toByte()).putLong(granulePos)
                .putInt(serial).putInt(sequence++).putInt(0).put(lacing.size().toByte()).put(lacing.toByteArray())
            pagePackets.forEach { page.put(it) }
            page.putInt(22, crc(page.array()))
            out.write(page.array())
            return page.array()
        }

        fun segments() = packets.sumOf { it.size / 255 + 1 }

        fun flush(flags: Int) {
            writePage(packets, flags, granule)
            packets.clear()
        }
    }

    private val files = HashMap<String, OggFile>()

    private val crcTable = IntArray(256) { i ->
        var r = i shl 24
        repeat(8) { r = if (r and 0x80000000.toInt() != 0) (r shl 1) xor 0x04c11db7 else r shl 1 }
        r
    }

    private fun crc(data: ByteArray): Int {
        var crc = 0
        for (b in data) crc = (crc shl 8) xor crcTable[((crc ushr 24) xor (b.toInt() and 0xff)) and 0xff]
        return crc
    }

    /**
     * Creates the file and writes its headers. Returns 0, or -1 if the file can't be written.
     */
    @Synchronized
    fun OpuspackerCreatefile(path: String): Int {
        return try {
            val file = OggFile(path)
            val head = ByteBuffer.allocate(19).order(ByteOrder.LITTLE_ENDIAN)
            // Version 1, mono, the encoder's delay as pre-skip, its input rate, no gain, mapping family 0
            head.put("OpusHead".toByteArray()).put(1).put(1).putShort(file.preSkip.toShort())
                .putInt(OpusNativeLib.SAMPLE_RATE)
                .putShort(0).put(0)
            file.writePage(listOf(head.array()), 0x02, 0)
            val vendor = CodecHelpers.GetVersionString().padEnd(DURATION_AT - HEAD_PAGE - 28 - 20).toByteArray()
            val duration = DURATION.format(Locale.ROOT, 0).toByteArray()
            val tags = ByteBuffer.allocate(20 + vendor.size + duration.size).order(ByteOrder.LITTLE_ENDIAN)
            tags.put("OpusTags".toByteArray()).putInt(vendor.size).put(vendor).putInt(1).putInt(duration.size).put(duration)
            file.tagsPage = file.writePage(listOf(tags.array()), 0, 0)
            files.put(path, file)?.out?.close()
            0
        } catch (e: IOException) {
            Ln.e(e, "Cannot create $path")
            -1
        }
    }

    /**
     * Adds one Opus packet of size bytes. Returns 0, or -1 for a file that is not open, a packet
     * that is not Opus, or a failed write.
     */
    @Synchronized
    fun OpuspackerWriteOpus(path: String, data: ByteArray?, size: Int): Int {
        val file = files[path] ?: return -1
        if (data == null) return -1
        val samples = OpusPacketInfo.getNumSamples(data, 0, size, 48000)
        if (samples <= 0) {
            Ln.e("Not an Opus packet: $samples")
            return -1
        }
        return try {
            val packet = data.copyOf(size)
            if (file.segments() + size / 255 + 1 > 255 || file.packets.sumOf { it.size } + size > PAGE_BYTES) {
                file.flush(0)
            }
            file.packets.add(packet)
            file.granule += samples
            0
        } catch (e: IOException) {
            Ln.e(e, "Cannot write $path")
            -1
        }
    }

    /**
     * Writes the last page and closes the file. Returns 0, or -1 for a file that is not open or a
     * failed write.
     */
    @Synchronized
    fun OpuspackerClosefile(path: String): Int {
        val file = files.remove(path) ?: return -1
        return try {
            try {
                file.flush(0x04)
                // The length played (48 kHz granules less the pre-skip) into the OpusTags page, rewritten in place
                val ms = maxOf(0L, file.granule - file.preSkip) / 48
                val page = file.tagsPage
                DURATION.format(Locale.ROOT, ms).toByteArray().copyInto(page, DURATION_AT - HEAD_PAGE)
                ByteBuffer.wrap(page).order(ByteOrder.LITTLE_ENDIAN).putInt(22, 0).putInt(22, crc(page))
                file.out.channel.write(ByteBuffer.wrap(page), HEAD_PAGE.toLong())
            } finally {
                file.out.close()
            }
            0
        } catch (e: IOException) {
            Ln.e(e, "Cannot close $path")
            -1
        }
    }
}
