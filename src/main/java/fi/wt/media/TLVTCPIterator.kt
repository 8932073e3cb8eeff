package fi.wt.media

import java.nio.ByteBuffer

// Skips the two-byte length header before iterating the items
class TLVTCPIterator(bb: ByteBuffer) : TLVIterator(bb) {
    init {
        // The base init has already flipped the buffer, so this consumes its first two bytes.
        bb.short
    }
}
