package com.wt.poclite.service

import com.wt.poclite.model.TalkHistoryViewModel
import com.wt.poclite.ui.TalkTarget
import fi.wt.media.OpusCodec
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.sin
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** A talk burst through the program's codec and into its talk burst recording, whose length the Talkburst log shows. */
@RunWith(RobolectricTestRunner::class)
class TalkburstAudioTest {
    private val codec = OpusCodec()
    private val pcm = ShortArray(8000) { (12000 * sin(2 * PI * 440 * it / 8000)).toInt().toShort() }

    private fun encoded(): List<ByteArray> {
        codec.initializeEncoder(160)
        return (0 until 50).map { i ->
            val out = ByteArray(codec.getEncodedFrameSize(1))
            out.copyOf(codec.encode(pcm.copyOfRange(i * 160, i * 160 + 160), 160, out, 8000))
        }
    }

    @Test
    fun aBurstEncodedByOpusCodecDecodesBackToTheSameLength() {
        codec.initializeDecoder(160)
        val decoded = encoded().flatMap { f ->
            val out = ShortArray(960)
            out.copyOf(codec.decode(f, f.size, out, 8000)).toList()
        }
        assertEquals(pcm.size, decoded.size)
        // The tone comes back: the second half (past the codec's delay) is as loud as what went in
        assertEquals(pcm.drop(4000).sumOf { abs(it.toInt()) }.toDouble(), decoded.drop(4000).sumOf { abs(it.toInt()) }.toDouble(), 0.25 * pcm.drop(4000).sumOf { abs(it.toInt()) })
    }

    @Test
    fun housekeepingKeepsTheBurstBeingRecorded() {
        val context = RuntimeEnvironment.getApplication()
        // The next file opened is the 20th, whose opening runs the housekeeping in the background
        TalkburstRecordEntry::class.java.getDeclaredField("fileSeq").apply { isAccessible = true }.setInt(null, 19)
        val entry = TalkburstRecordEntry.newEntry("alice@example.com", TalkTarget.newTarget("team@example.com", 1, "Team"))!!
        entry.writeAMR(context, ByteArray(32))
        Thread.sleep(1000)
        entry.close()
        assertEquals(6L + 32, File(TalkburstRecorder.storageDir(context), entry.fileName!!).length())
    }

    /** The Ogg pages of a file: (header type, granule position, packets), each page's CRC checked. */
    private fun pages(bytes: ByteArray): List<Triple<Int, Long, List<ByteArray>>> {
        val crcTable = IntArray(256) { n ->
            var r = n shl 24
            repeat(8) { r = if (r and 0x80000000.toInt() != 0) (r shl 1) xor 0x04c11db7 else r shl 1 }
            r
        }
        val b = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
        val pages = ArrayList<Triple<Int, Long, List<ByteArray>>>()
        while (b.hasRemaining()) {
            val start = b.position()
            assertEquals("OggS", String(bytes, start, 4))
            val type = bytes[start + 5].toInt()
            val granule = b.getLong(start + 6)
            val crc = b.getInt(start + 22)
            val segments = bytes[start + 26].toInt() and 0xff
            val lacing = (0 until segments).map { bytes[start + 27 + it].toInt() and 0xff }
            val end = start + 27 + segments + lacing.sum()
            val page = bytes.copyOfRange(start, end).also { for (i in 22..25) it[i] = 0 }
            var c = 0
            for (x in page) c = (c shl 8) xor crcTable[((c ushr 24) xor (x.toInt() and 0xff)) and 0xff]
            assertEquals("CRC of page ${pages.size}", crc, c)
            val packets = ArrayList<ByteArray>()
            var pos = start + 27 + segments
            var packet = ByteArray(0)
            for (l in lacing) {
                packet += bytes.copyOfRange(pos, pos + l)
                pos += l
                if (l < 255) { packets += packet; packet = ByteArray(0) }
            }
            pages += Triple(type, granule, packets)
            b.position(end)
        }
        return pages
    }

    @Test
    fun aBurstRecordedThroughOpusPackerIsAnOggOpusFile() {
        val context = RuntimeEnvironment.getApplication()
        val frames = encoded()
        val entry = TalkburstRecordEntry.newEntry("alice@example.com", TalkTarget.newTarget("team@example.com", 1, "Team"))!!
        for (f in frames) entry.writeOpus(context, f)
        entry.close()

        val file = File(TalkburstRecorder.storageDir(context), entry.fileName!!)
        val pages = pages(file.readBytes())
        assertEquals("OpusHead", String(pages[0].third[0], 0, 8))
        assertEquals(1, pages[0].third[0][9].toInt())
        assertEquals("OpusTags", String(pages[1].third[0], 0, 8))
        val packets = pages.drop(2).flatMap { it.third }
        assertEquals(frames.size, packets.size)
        assertArrayEquals(frames[7], packets[7])
        assertTrue("the last page ends the stream", pages.last().first and 4 != 0)
        // 50 packets of 20 ms each: the samples decoded, counted at 48 kHz as Ogg Opus does
        assertEquals(48000L, pages.last().second)
        // The Talkburst log shows the length its OpusTags give: 1 s less the encoder's delay
        assertEquals("1.0s", TalkHistoryViewModel.HistoryItem.newItem(file)!!.strSeconds)
    }
}
