/*
 * Frames a TCP byte stream into length-prefixed blocks. acceptData appends raw reads to a growing
 * buffer, getBlock cuts out each complete block including its 2-byte header, and getIncomingTLV
 * wraps it for parsing. When built with a socket, flush serializes the pending outgoing TLV to it.
 */
package fi.wt.media

import java.nio.ByteBuffer
import fi.wt.media.DataPackage.StreamCommands
import roboguice.util.Ln

class TCPDataPackage : DataPackage {
    /**
     * 0 while waiting for a length header, 1 once blocksize is known and the body is awaited.
     */
    private var state = 0
    private var bb: ByteBuffer = ByteBuffer.allocate(3080)
    private val socket: ReconnectingSocket?

    constructor(socket: ReconnectingSocket) : super() {
        this.socket = socket
    }

    constructor() : super() {
        socket = null
        bb = ByteBuffer.allocate(3080)
    }

    private fun getBlock(): ByteArray? {
        // More than two buffered bytes are needed before the big-endian unsigned length is read.
        // Header 0x0005 gives blocksize 5, so a 7-byte array is returned once 7 bytes are
        // buffered. compact keeps any following bytes for the next call.
        if (state == 0 && bb.position() > HeaderLen) {
            blocksize = (bb.getShort(0).toInt() and 0xffff)
            state = 1
        }
        if (state == 1 && bb.position() >= blocksize + HeaderLen) {
            val bufferlen: Int = blocksize + HeaderLen
            val retval = ByteArray(bufferlen)
            bb.flip()
            bb.get(retval, 0, bufferlen)
            bb.compact()
            state = 0
            return retval
        }
        return null
    }

    override fun getIncomingTLV(): IncomingTLV? {
        val datablock = getBlock() ?: return null
        return IncomingTCPTLV(datablock)
    }

    override fun flush() {
        try {
            if (socket == null) {
                return
            }
            val serialized: ByteArray? = outgoingTLV.serialize()
            if (serialized == null || serialized.size == 0) {
                return
            }
            socket.write(serialized, 0, serialized.size)
            Ln.d("WRITTEN " + serialized.size)
        } finally {
            // The outgoing TLV is replaced even when nothing was written or the write threw, so
            // stale items are never sent twice.
            outgoingTLV = newTLV()
        }
    }

    override fun close() {
        Ln.w("closing data connection")
        socket?.finishingConnection()
        flush()
        // The close command goes out in its own flush after any pending items.
        outgoingTLV.putEmpty(StreamCommands.SC_CLOSE_CONNECTION)
        flush()
    }

    fun acceptData(buf: ByteArray, len: Int) {
        // Growth example: capacity 3080, position 3000, len 100 leaves 80 remaining, so a
        // 3280-byte buffer is made and bytes 0 to 2999 are copied over.
        if (bb.remaining() <= len) {
            val newbb: ByteBuffer = ByteBuffer.allocate(bb.capacity() + len * 2)
            for (i in 0 until bb.position()) {
                newbb.put(bb.get(i))
            }
            bb = newbb
        }
        bb.put(buf, 0, len)
    }

    override fun clear() {
        super.clear()
        bb.clear()
        state = 0
    }

    override fun newTLV(): OutgoingTLV {
        return OutgoingTCPTLV()
    }

    companion object {
        private const val HeaderLen = 2
    }
}
