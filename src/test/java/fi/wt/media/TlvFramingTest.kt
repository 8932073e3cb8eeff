package fi.wt.media

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test

class TlvFramingTest {
    private fun block(): ByteArray {
        val out = OutgoingTCPTLV()
        out.putStringArray(7, arrayOf("group:one", "back\\slash", null, "end"))
        out.putShort16(3, 513)
        out.putEmpty(4)
        out.putLong64(20, 0x0102030405060708L)
        out.putByteArray(11, ByteArray(300) { it.toByte() }, 0, 300)
        out.putString(9, "plain")
        return out.serialize()!!
    }

    @Test
    fun itemsInTheClientsBlockFramingAreReadBackByTheTcpIterator() {
        val bytes = block()
        assertEquals(bytes.size - 2, ((bytes[0].toInt() and 0xff) shl 8) or (bytes[1].toInt() and 0xff))

        val items = IncomingTCPTLV(bytes).iterator().asSequence().map { it as TLVItem }.toList()
        assertEquals(listOf<Byte>(7, 3, 4, 20, 11, 9), items.map { it.command })
        assertArrayEquals(arrayOf("group:one", "back\\slash", "", "end"), IncomingTLV.getStringArray(items[0].data))
        assertEquals(513, ((items[1].data[0].toInt() and 0xff) shl 8) or (items[1].data[1].toInt() and 0xff))
        assertEquals(0, items[2].length)
        assertEquals(0x0102030405060708L, IncomingTLV.getLong64(items[3].data))
        assertEquals(300, items[4].length)
        assertArrayEquals(ByteArray(300) { it.toByte() }, items[4].data)
        assertArrayEquals(arrayOf("plain"), IncomingTLV.getStringArray(items[5].data))
    }

    @Test
    fun aTruncatedBlockIsRefused() {
        val bytes = block()
        val items = IncomingTCPTLV(bytes.copyOf(bytes.size - 3)).iterator()
        repeat(5) { items.next() }
        assertThrows(IllegalStateException::class.java) { items.next() }
    }

    @Test
    fun aClearedPackageReadsTheNextConnectionsFirstBlockWhole() {
        // The connection drops inside a long block; the reader clears the package for the next one
        val dp = TCPDataPackage()
        dp.acceptData(block(), 10)
        assertNull(dp.getIncomingTLV())
        dp.clear()
        val next = OutgoingTCPTLV().apply { putString(9, "after") }.serialize()!!
        dp.acceptData(next, next.size)
        val item = dp.getIncomingTLV()!!.single()
        assertArrayEquals(arrayOf("after"), IncomingTLV.getStringArray(item.data))
    }
}
