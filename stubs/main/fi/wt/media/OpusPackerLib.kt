// Stands in for the Kotlin side and native code of the Ogg packer that OpusPacker calls: it writes
// the Opus packets it is given into an Ogg Opus file (RFC 7845): an OpusHead page, an OpusTags
// page, then the packets in pages with their granule positions, the last page marked as the end
// of the stream. Files are open by path between create and close.
package fi.wt.media

import io.github.jaredmdobson.concentus.CodecHelpers
import io.github.jaredmdobson.concentus.OpusPacketInfo
import java.io.ByteArrayOutputStream
import java.io.FileOutputStream
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.random.Random
import roboguice.util.Ln

object OpusPackerLib {
    private const val PAGE_BYTES = 4096

    private class OggFile(path: String) {
        val out = FileOutputStream(path)
        val serial = Random.nextInt()
        var sequence = 0
        var granule = 0L
        val packets = ArrayList<ByteArray>()

        fun writePage(pagePackets: List<ByteArray>, flags: Int, granulePos: Long) {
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
            head.put("OpusHead".toByteArray()).put(1).put(1).putShort(OpusNativeLib.lookahead48k().toShort())
                .putInt(OpusNativeLib.SAMPLE_RATE)
                .putShort(0).put(0)
            file.writePage(listOf(head.array()), 0x02, 0)
            val vendor = CodecHelpers.GetVersionString().toByteArray()
            val tags = ByteBuffer.allocate(16 + vendor.size).order(ByteOrder.LITTLE_ENDIAN)
            tags.put("OpusTags".toByteArray()).putInt(vendor.size).put(vendor).putInt(0)
            file.writePage(listOf(tags.array()), 0, 0)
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
