/*
 * Holds one decoded item: its command byte and a zero-filled payload of length bytes.
 */
package fi.wt.media

class TLVItem(val length: Int, val command: Byte) {
    val data = ByteArray(length)

    override fun toString(): String {
        return "TLVItem: ${DataPackage.StreamCommands.itemToStringMap[command]} len $length"
    }
}
