/*
 * Stands in for the phone's NFC service, which Robolectric's device lacks: a touched NFC Forum
 * type 2 tag holding one NDEF text record is read and dispatched as the service's dispatcher does,
 * as the NDEF_DISCOVERED activity intent of the record's type (text/plain) with the tag, its id
 * and its NDEF message. The script's `nfc TEXT` step touches such a tag.
 */
package start

import android.content.Context
import android.content.Intent
import android.nfc.NdefMessage
import android.nfc.NdefRecord
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.nfc.tech.Ndef
import android.nfc.tech.TagTechnology
import android.os.Bundle
import java.nio.ByteBuffer
import java.util.UUID

object Nfc {
    fun touch(context: Context, text: String): String? {
        if (text.isEmpty()) return "nfc TEXT"
        val message = NdefMessage(NdefRecord.createTextRecord("en", text))
        // A tag's own id: the same text is the same tag (NXP's maker byte first)
        val id = ByteBuffer.allocate(8).putLong(UUID.nameUUIDFromBytes(text.toByteArray()).leastSignificantBits).array().copyOf(7)
        id[0] = 0x04
        val nfcA = Bundle().apply {
            putShort("sak", 0)
            putByteArray("atqa", byteArrayOf(0x44, 0))
        }
        val ndef = Bundle().apply {
            putParcelable(Ndef.EXTRA_NDEF_MSG, message)
            putInt(Ndef.EXTRA_NDEF_MAXLENGTH, 137)
            putInt(Ndef.EXTRA_NDEF_CARDSTATE, Ndef.NDEF_MODE_READ_WRITE)
            putInt(Ndef.EXTRA_NDEF_TYPE, Ndef.TYPE_2)
        }
        val tag = Tag.createMockTag(id, intArrayOf(TagTechnology.NFC_A, TagTechnology.NDEF), arrayOf(nfcA, ndef), 0L)
        val intent = Intent(NfcAdapter.ACTION_NDEF_DISCOVERED)
            .setType(message.records[0].toMimeType())
            .putExtra(NfcAdapter.EXTRA_TAG, tag)
            .putExtra(NfcAdapter.EXTRA_ID, id)
            .putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, arrayOf(message))
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
        return null
    }
}
