package fi.wt.media

// TLV implimentation for outgoing streams
// All multi-byte fields are in big endian byte order
// Use class for TCP:s
class OutgoingTCPTLV : OutgoingTLV() {
  init {
    // Reserve two bytes for the block length.
    bb.putShort(0)
  }

  override fun updateTLVBlockSize() {
    val pos = bb.position()
    // The stored length excludes the two-byte header, so position 10 stores 8.
    if (pos < 65530) {
      // Overwrite the original position with the block's length
      bb.putShort(0, (pos - 2).toShort())
    } else {
      throw RuntimeException("Too large size")
    }
  }

  override fun serialize(): ByteArray? {
    val pos = bb.position()
    // Only the header is present.
    if (pos == 2) {
      // Block size is set but nothing was added
      return null
    }
    val ret = ByteArray(pos)
    bb.rewind()
    bb.get(ret, 0, pos)
    // Restore the position so later puts keep appending.
    bb.position(pos)
    return ret
  }
}
