// Stands in for the PTT server: its side of the client's TCP coding (fi.wt.media.OutgoingTCPTLV,
// IncomingTLV, TCPDataPackage). A block is a 2-byte big-endian length and then TLV items; an item
// is a 1-4 byte prefix-coded size (command byte + payload), the command byte and the payload.
// String arrays are joined with ':' after escaping '\' as "\\" and ':' as "\:".
package stub.server

import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.EOFException
import java.nio.ByteBuffer

class Item(val command: Int, val data: ByteArray) {
    val strings: List<String> get() = Tlv.split(data)
}

object Tlv {
    /** Reads one block; null at the end of the stream. */
    fun readBlock(input: DataInputStream): List<Item>? {
        val len = try { input.readUnsignedShort() } catch (e: EOFException) { return null }
        val bb = ByteBuffer.wrap(ByteArray(len).also { input.readFully(it) })
        val items = ArrayList<Item>()
        while (bb.hasRemaining()) {
            val size = readSize(bb)
            check(size in 1..bb.remaining()) { "bad item size $size" }
            val command = bb.get().toInt() and 0xff
            items.add(Item(command, ByteArray(size - 1).also { bb.get(it) }))
        }
        return items
    }

    private fun readSize(bb: ByteBuffer): Int {
        val one = bb.get().toInt() and 0xff
        return when {
            one and 0x80 == 0 -> one
            one and 0xc0 == 0x80 -> ((one and 0x3f) shl 8) + (bb.get().toInt() and 0xff)
            one == 0xc0 -> bb.short.toInt() and 0xffff
            one == 0xe0 -> ((bb.get().toInt() and 0xff) shl 16) + (bb.short.toInt() and 0xffff)
            else -> error("bad size byte $one")
        }
    }

    /** A whole block holding one item. */
    fun block(command: Int, data: ByteArray): ByteArray {
        val size = data.size + 1
        val out = ByteArrayOutputStream()
        out.write(0)
        out.write(0)
        when {
            size < 128 -> out.write(size)
            size < 16384 -> { out.write(0x80 or (size shr 8)); out.write(size and 0xff) }
            else -> { out.write(0xc0); out.write(size shr 8 and 0xff); out.write(size and 0xff) }
        }
        out.write(command)
        out.write(data)
        return out.toByteArray().also {
            it[0] = ((it.size - 2) shr 8).toByte()
            it[1] = (it.size - 2).toByte()
        }
    }

    fun join(vararg fields: Any?): ByteArray =
        fields.joinToString(":") { "${it ?: ""}".replace("\\", "\\\\").replace(":", "\\:") }.toByteArray()

    fun split(data: ByteArray): List<String> {
        val s = String(data, Charsets.UTF_8)
        val fields = ArrayList<String>()
        val sb = StringBuilder()
        var i = 0
        while (i < s.length) {
            val c = s[i++]
            when {
                c == '\\' && i < s.length && (s[i] == '\\' || s[i] == ':') -> sb.append(s[i++])
                c == ':' -> { fields.add(sb.toString()); sb.setLength(0) }
                else -> sb.append(c)
            }
        }
        fields.add(sb.toString())
        return fields
    }

    fun int(value: Int): ByteArray = ByteBuffer.allocate(4).putInt(value).array()
}
