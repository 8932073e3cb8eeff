package fi.wt.media

import android.telephony.cdma.CdmaCellLocation
import android.telephony.gsm.GsmCellLocation

import com.wt.poclite.service.PkiModel
import com.wt.poclite.service.Statistics

import java.io.UnsupportedEncodingException
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.CharBuffer
import java.nio.charset.CharacterCodingException
import java.nio.charset.Charset

/**
 * Builds outgoing TLV messages.
 */
abstract class OutgoingTLV {
    /**
     * Internal buffer
     */
    internal var bb: ByteBuffer = ByteBuffer.allocate(4096).order(ByteOrder.BIG_ENDIAN)
        private set

    /**
     * Get currently used number of bytes in buffer.
     *
     * @return the number of bytes inside buffer.
     */
    val currentSize: Int
        get() = bb.position()

    /**
     * Ensures the buffer has enough space to fit extra amount of bytes in it. Reallocates the buffer if needed.
     *
     * @param needed the amount of bytes required to fit in buffer.
     */
    private fun ensureSize(needed: Int) {
        // The strict comparison grows the buffer even when exactly `needed` bytes remain. `needed`
        // covers the length field, type byte and payload of one whole element.
        if (bb.remaining() > needed) return
        // Grows by at least 4096 bytes, e.g. capacity 4096 with needed 5000 gives 9096. The new
        // buffer is big-endian because that is ByteBuffer's default order.
        val newbb = ByteBuffer.allocate(bb.capacity() + Math.max(needed, 4096))
        val pos = bb.position()
        // Only the written bytes are copied, and the new buffer's position ends at pos, so writing
        // carries on where it stopped.
        for (i in 0 until pos) newbb.put(bb[i])
        // Any reference kept to the old buffer stops seeing later writes.
        bb = newbb
    }

    /**
     * Writes a string to TLV block.
     *
     * @param type the TLV type of payload.
     * @param text the string to write
     */
    fun putString(type: Byte, text: String?) {
        val pos = bb.position()
        try {
            var encoded: ByteBuffer? = null
            var size = 1 /*Type*/
            if (text != null) {
                val encoder = Charset.forName("UTF-8").newEncoder()
                // Encoding happens before anything is written, so a failed encode leaves the
                // buffer as it was. Null and "" both produce an element holding only the type
                // byte.
                encoded = encoder.encode(CharBuffer.wrap(encodeTLVString(text)))
                size += encoded.limit()
            }
            // Write header
            writeInformationElementLength(size)
            bb.put(type)
            // Write payload
            if (encoded != null) {
                bb.put(encoded)
            }
            updateTLVBlockSize()
        } catch (e: CharacterCodingException) {
            // Restore position to where encoding started as operation failed
            bb.position(pos)
        }
    }

    /**
     * Writes presence status to TLV block.
     *
     * @param statusWithText the [StatusWithText] that should be written.
     */
    fun putPresenceStatus(statusWithText: StatusWithText) {
        // Always five fields: two empty, the text, the status value in decimal, and the public
        // key. For example, Online with its default text gives "::ONLINE:3:" followed by the key.
        putStringArray(
            DataPackage.StreamCommands.SC_NEW_PRESENCE, arrayOf(
                null, null,  // unused
                statusWithText.text, statusWithText.status.value.toString(),
                PkiModel.myPublicKeyAsBase64
            )
        )
    }

    /**
     * Writes an array of strings to TLV block.
     *
     * @param type the TLV type of payload.
     * @param valueArray the string array to write
     */
    fun putStringArray(type: Byte, valueArray: Array<out String?>) {
        val sb = StringBuilder()
        if (valueArray.isNotEmpty()) {
            var i = 0
            for (v in valueArray) {
                sb.append(encodeTLVString(v))
                // Fields are escaped first and then joined with ':'. For example, ["a:b", null,
                // "c"] becomes "a\:b::c". An empty array gives an element holding only the type
                // byte.
                if (++i < valueArray.size) sb.append(":")
            }
        }
        val text = sb.toString()
        try {
            val payload = ByteBuffer.wrap(text.toByteArray(Charset.forName("UTF-8")))
            writeInformationElementLength(1 /*Type*/ + payload.limit())
            bb.put(type)
            bb.put(payload)
            updateTLVBlockSize()
        } catch (e: UnsupportedEncodingException) {
            // Nothing is written if the text cannot be encoded
        }
    }

    /**
     * Write TLV type without any payload.
     *
     * @param type the TLV type
     */
    fun putEmpty(type: Byte) {
        writeInformationElementLength(1 /*Type*/)
        bb.put(type)
        updateTLVBlockSize()
    }

    /**
     * Write short (16 bit) to TLV block.
     *
     * @param type the TLV type
     * @param value the short that should be written
     */
    fun putShort16(type: Byte, value: Short) {
        writeInformationElementLength(1 /*Type*/ + 2 /*HwordValue*/)
        bb.put(type)
        bb.putShort(value)
        updateTLVBlockSize()
    }

    private fun putLocation(
        type: Byte,
        mode: Byte,
        timestampSecsUTC: Int,
        latitude: Float,
        longitude: Float,
        altitude: Short,
        accuracy: Short,
        speed: Short,
        bearing: Short,
        batteryLevel: Byte,
        powerSource: Byte
    ) {
        // LocationValue
        writeInformationElementLength(1 /*Type*/ + 53 /*LocationValue*/)
        // 53 value bytes are: mode 1, timestamp 4, lat 4, lon 4, eight shorts 16, five ints 20,
        // battery level 1, power source 1.
        bb.put(type)
        bb.put(mode)
        bb.putInt(timestampSecsUTC)
        bb.putInt(java.lang.Float.floatToIntBits(latitude))
        bb.putInt(java.lang.Float.floatToIntBits(longitude))
        //----------------------- locationAccuracy
        bb.putShort(accuracy)
        // Accuracy, speed, bearing and altitude are written in that order, not in parameter order.
        // Each field is known only by its position, so this order must stay fixed.
        bb.putShort(speed)
        bb.putShort(bearing)
        bb.putShort(altitude)
        //----------------------- / locationAccuracy
        //----------------------- signalAccuracy
        bb.putShort(Statistics.getAverageRTT())
        bb.putShort(Statistics.getAverageSignal())
        bb.putShort(Statistics.getMobileSubtype())
        // Network id
        val location = Statistics.cellLocation
        val mcc = Statistics.getNetworkMCC()
        val mnc = Statistics.getNetworkMNC()
        // -1 marks ids the cell type does not supply. GSM leaves the CDMA ids at -1, CDMA leaves
        // lac and cid at -1, and any other or null location leaves all five at -1.
        var cellid = -1
        var lac = -1
        var basestationId = -1
        var networkId = -1
        var systemId = -1
        if (location is GsmCellLocation) {
            cellid = location.cid
            lac = location.lac
        } else if (location is CdmaCellLocation) {
            basestationId = location.baseStationId
            networkId = location.networkId
            systemId = location.systemId
        }
        bb.putShort(mcc) // MCC
        bb.putShort(mnc) // MNC
        bb.putInt(lac) // LAC
        bb.putInt(cellid) // CID
        bb.putInt(basestationId)
        bb.putInt(networkId)
        bb.putInt(systemId)
        //-----------------------/ signalAccuracy
        bb.put(batteryLevel)
        bb.put(powerSource)
        updateTLVBlockSize()
    }

    /**
     * Writes sensor measurements to TLV block.
     */
    fun putLocation(
        type: Byte, mode: Byte, timeStampUTC: Long, latitude: Double, longitude: Double, altitude: Double, accuracy: Float, speed: Float,
        bearing: Float, batteryLevel: Byte, powerSource: Byte
    ) {
        // Milliseconds are truncated to whole seconds, e.g. 1500 ms becomes 1. Altitude and
        // accuracy are sent in tenths (12.3 becomes 123), and speed and bearing in hundredths. -1
        // passes through unscaled as the missing-value marker. toShort keeps only the low 16 bits,
        // so scaled values must fit in a Short.
        putLocation(
            type,
            mode,
            (timeStampUTC / 1000.0).toInt(),
            latitude.toFloat(),
            longitude.toFloat(),
            if (altitude == -1.0) -1 else (10 * altitude).toInt().toShort(),
            if (accuracy == -1f) -1 else (10 * accuracy).toInt().toShort(),
            if (speed == -1f) -1 else (100 * speed).toInt().toShort(), if (bearing == -1f) -1 else (100 * bearing).toInt().toShort(),
            batteryLevel,
            powerSource
        )
    }

    /**
     * Writes a signed long to TLV block.
     *
     * @param type the TLV type of payload.
     * @param value the signed long that should be written
     */
    fun putLong64(type: Byte, value: Long) {
        writeInformationElementLength(9 /*1Type+8Bytes*/)
        bb.put(type)
        bb.putLong(value)
        updateTLVBlockSize()
    }

    /**
     * Write array of bytes to TLV block.
     *
     * @param type the TLV type of payload.
     * @param valueArray the byte array to write.
     * @param offset starting offset of the data.
     * @param size size of the data.
     */
    fun putByteArray(type: Byte, valueArray: ByteArray, offset: Int, size: Int) {
        // offset and size must lie within valueArray.
        writeInformationElementLength(size + 1 /*Type*/)
        bb.put(type)
        bb.put(valueArray, offset, size)
        updateTLVBlockSize()
    }

    /**
     * Writes TLV information element length.
     *
     * @param size the length of TLV
     */
    private fun writeInformationElementLength(size: Int) {
        ensureSize(size + getSizeOfIELength(size))
        // Prefix-coded length. Values under 128 take one byte. Under 16384, the top bits are 10
        // followed by 14 bits, e.g. 300 becomes 0x81 0x2C. Under 65536, it is 0xC0 plus 16 bits,
        // e.g. 40000 becomes C0 9C 40. Under 16777216, it is 0xE0 plus 24 bits.
        if (size < 128) {
            bb.put(size.toByte())
        } else if (size < 16384) {
            bb.put((0x80 or (size shr 8 and 0x3F)).toByte())
            bb.put((size and 0xFF).toByte())
        } else if (size < 65536) {
            bb.put(0xC0.toByte())
            bb.put((size shr 8 and 0xFF).toByte())
            bb.put((size and 0xFF).toByte())
        } else if (size < 16777216) {
            bb.put(0xE0.toByte())
            bb.put((size shr 16 and 0xFF).toByte())
            bb.put((size shr 8 and 0xFF).toByte())
            bb.put((size and 0xFF).toByte())
        } else {
            throw RuntimeException("Wrong Size")
        }
    }

    /**
     * Gets buffers content. Should be called to get all written data inside buffer.
     *
     * @return the array of bytes inside buffer.
     */
    abstract fun serialize(): ByteArray?

    /**
     * Called after each element is written to update the size of the TLV block.
     */
    internal abstract fun updateTLVBlockSize()

    override fun toString(): String {
        val data = serialize() ?: return ""
        val result = StringBuilder()
        for (b in data) {
            // Bytes 5 and 255 print as ",0x05 ,0xff ".
            result.append(String.format(",0x%02x ", b.toInt() and 0xFF))
        }
        return result.toString()
    }

    companion object {
        /**
         * Encode a string before using it in a TLV block.
         *
         * @param s the raw string to be encoded.
         * @return the encoded string.
         */
        private fun encodeTLVString(s: String?): String {
            // Backslashes must be doubled before colons are escaped, otherwise the added backslash
            // would itself be doubled. For example, "a:b\c" becomes "a\:b\\c".
            return if (s == null) "" else s.replace("\\", "\\\\").replace(":", "\\:")
            // \ - > \\
            // : - > \:
        }

        /**
         * Get the size of the Information Element Length field needed for the given length, the size of this field
         * is 1-4 bytes.
         *
         * @param ieLength the length to be written in the Information Element Length field.
         *
         * @return the number of bytes the Information Element Length field takes.
         */
        private fun getSizeOfIELength(ieLength: Int): Int {
            // These thresholds must match the branches in writeInformationElementLength, or
            // ensureSize reserves the wrong amount.
            if (ieLength < 128) return 1
            if (ieLength < 16384) return 2
            if (ieLength < 65536) return 3
            if (ieLength < 16777216) return 4
            throw RuntimeException("Wrong IELength")
        }
    }
}
