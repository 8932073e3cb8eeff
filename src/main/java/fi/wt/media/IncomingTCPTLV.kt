/*
 * Incoming TLV data read over TCP; the iterator gets a duplicate of bb, so iterating leaves the
 * original buffer's position unchanged.
 */
package fi.wt.media

class IncomingTCPTLV(arr: ByteArray) : IncomingTLV(arr) {

    override fun iterator(): Iterator<TLVItem> {
        return TLVTCPIterator(bb.duplicate())
    }
}
