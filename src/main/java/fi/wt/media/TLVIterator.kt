/*
 * Walks a buffer of items, each read as a size, a command byte and then payload bytes.
 */
package fi.wt.media

import java.nio.ByteBuffer

abstract class TLVIterator(private val bb: ByteBuffer) : Iterator<TLVItem> {
    init {
        // The buffer must arrive in write mode, with its position at the end of the data, since
        // flip turns that into the read limit.
        bb.flip()
    }
    fun remove(): Nothing {
        throw UnsupportedOperationException()
    }

    override fun hasNext(): Boolean {
        return bb.hasRemaining()
    }

    override fun next(): TLVItem {
        val size = IncomingTLV.readInformationElementSize(bb)
        // The size counts the command byte, so size 4 means one command byte plus 3 payload bytes;
        // 0 or a size past the buffer end throws.
        if (size < 1 || size > bb.remaining()) {
            throw IllegalStateException("Invalid TLV item size $size, remaining ${bb.remaining()}")
        }
        val length = size - 1 // 1 for command
        val item = TLVItem(length, bb.get())
        bb[item.data, 0, item.length]
        return item
    }
}
