/*
 * Decodes incoming big-endian TLV data. The constructor wraps the received bytes in a buffer that
 * is left positioned at its end, and the companion's static helpers parse individual fields.
 * readInformationElementSize decodes a length prefix of 1 to 4 bytes. getLocation unpacks a fixed
 * binary location record into a PoCLocation and passes its trailing text to getStringArray, which
 * splits escaped colon-separated strings. The getByte8, getInt32 and getLong64 helpers read one
 * leading number from a value.
 */
package fi.wt.media

import android.location.Location
import java.nio.ByteBuffer
import java.nio.ByteOrder

// TLV implimentation for incoming streams
// All multi-byte fields are in big endian
abstract class IncomingTLV(arr: ByteArray) : Iterable<TLVItem> {
  val bb: ByteBuffer = ByteBuffer.wrap(arr)

  init {
    // Move the position to the end of the buffer
    bb.position(bb.capacity())
  }

  companion object {

    /**
     * Read information element size. This can be 1 to 4 bytes long.
     * If the highest bit of the first byte is not set, then the first byte is the size
     * @param bb A bytebuffer with position set to the information element's size
     * @return Information element size
     */
    fun readInformationElementSize(bb: ByteBuffer): Int {
      // Read first byte
      val one = bb.get().toInt() and 0xff
      // Top bit clear: the byte itself is the size, 0 to 127, e.g. 0x45 gives 69.
      if (one and 0x80 == 0) {
        return one
      } else if (one and 0xc0 == 0x80) {
        val two = bb.get().toInt() and 0xff
        return (one and 0x3f).shl(8) + two
      } else if (one == 0xc0) {
        return bb.short.toInt() and 0xffff
      } else if (one == 0xe0) {
        return (bb.get().toInt() and 0xff).shl(16) + (bb.short.toInt() and 0xffff)
      } else {
        // Any other first byte, such as 0xc1 or 0xf0, is rejected.
        throw RuntimeException("Bad element size")
      }
    }

    fun getLocation(location: ByteArray): PoCLocation {
      val pocLocation = PoCLocation()

      try {
        val cb = ByteBuffer.wrap(location)
        cb.order(ByteOrder.BIG_ENDIAN)
        pocLocation.type = cb.get()
        pocLocation.lastLocation = Location("GPS")
        // The record carries seconds in a 4-byte field; widening to Long before multiplying keeps
        // the millisecond value from overflowing Int.
        val time = cb.int.toLong() * 1000
        pocLocation.lastLocation!!.time = time
        pocLocation.lastLocation!!.latitude = cb.float.toDouble()
        pocLocation.lastLocation!!.longitude = cb.float.toDouble()

        var f = cb.short.toInt()
        var acc = -1.0f
        // A raw -1 means the field is absent and is stored as -1.0; otherwise fixed-point scaling
        // applies, e.g. 123 becomes accuracy 12.3 here and 1.23 for the divided-by-100 speed and
        // bearing.
        if (f != -1) {
          acc = f / 10.0f
        }
        pocLocation.lastLocation!!.accuracy = acc
        f = cb.short.toInt()
        var speed = -1.0f
        if (f != -1) {
          speed = f / 100.0f
        }
        pocLocation.lastLocation!!.speed = speed
        f = cb.short.toInt()
        var bearing = -1.0f
        if (f != -1) {
          bearing = f / 100.0f
        }
        pocLocation.lastLocation!!.bearing = bearing
        f = cb.short.toInt()
        var altitude = -1.0f
        if (f != -1) {
          altitude = f / 10.0f
        }
        pocLocation.lastLocation!!.altitude = altitude.toDouble()

        // Everything after the 21-byte fixed part (type 1, time 4, two floats 8, four shorts 8) is
        // the user and the optional group name.
        val sz = location.size - cb.position()
        val dst = ByteArray(sz)
        cb.get(dst, 0, sz)
        val bufs = IncomingTLV.getStringArray(dst)
        pocLocation.user = bufs[0]
        pocLocation.groupName = ""
        if (bufs.size > 1) {
          pocLocation.groupName = bufs[1]
        }
        // An empty user leaves valid false.
        if ("" == pocLocation.user) {
          return pocLocation
        }
        pocLocation.valid = true

      } catch (ignore: Exception) {
        // A record that is too short throws, and so does an empty name tail (bufs[0] on an empty
        // array); the partly filled PoCLocation is then returned with valid still false.
        ignore.printStackTrace()
      }

      return pocLocation
    }

    fun getStringArray(b: ByteArray?): Array<String> {
      if (b != null && b.isNotEmpty()) {
        val str = String(b, Charsets.UTF_8)
            .replace("\\\\", "\u0001")
            .replace("\\:", "\u0002")
        val arr = if (!str.contains(":")) {
          arrayOf(str)  // only 1 value
        } else {
          str.split(":").toTypedArray()
        }
        for (i in arr.indices) {
          arr[i] = arr[i].replace('\u0002', ':').replace('\u0001', '\\')
        }
        return arr
      } else {
        // Null or empty input yields an empty array.
        return arrayOf()
      }
    }

    /**
     * Each reader takes the value from the start of the array in big-endian order; extra bytes are
     * ignored and a too-short array throws BufferUnderflowException.
     */
    fun getByte8(shortArray: ByteArray): Byte {
      val cb = ByteBuffer.wrap(shortArray)
      cb.order(ByteOrder.BIG_ENDIAN)
      return cb.get()
    }

    fun getInt32(intArray: ByteArray): Int {
      val cb = ByteBuffer.wrap(intArray)
      cb.order(ByteOrder.BIG_ENDIAN)
      return cb.int
    }

    fun getLong64(longArray: ByteArray): Long {
      val cb = ByteBuffer.wrap(longArray)
      cb.order(ByteOrder.BIG_ENDIAN)
      return cb.long
    }
  }

  class PoCLocation constructor() {
    /**
     * Stays false unless getLocation parsed the whole record and found a non-empty user.
     */
    var valid = false
    var type: Byte = 0
    var user = ""
    var groupName = ""
    var lastLocation: Location? = null

    override fun toString(): String {
      return "PoCLocation(valid=$valid, type=$type, user='$user', groupName='$groupName', lastLocation=$lastLocation)"
    }
  }
}
