/*
 * Wraps an encrypted payload and its nonce and turns them into, and back from, one text line of
 * three space-separated fields: a fixed tag, the base64 nonce and the base64 data.
 * asOneToOneMessage builds that line, and parseMessage checks the tag and the field prefixes
 * before decoding both fields, returning null when the layout does not match. equals and hashCode
 * compare array contents, so two instances holding the same bytes are equal.
 */
package com.wt.poclite.service

import android.util.Base64
import roboguice.util.Ln

class PkiMessage(val message: ByteArray, val nonce: ByteArray) {
    fun asOneToOneMessage(): String {
        // NO_WRAP keeps long data on one line, so parseMessage still sees exactly three
        // space-separated parts.
        val encodedMessage = Base64.encodeToString(message, Base64.NO_PADDING or Base64.NO_WRAP).trimEnd()
        // Without NO_WRAP the encoder appends a line terminator, which trimEnd strips.
        val encodedNonce = Base64.encodeToString(nonce, Base64.NO_PADDING).trimEnd()
        return "WT_ENCRYPTED_1TO1 nonce:$encodedNonce data:$encodedMessage"
    }
    companion object {
        fun parseMessage(message: String): PkiMessage? {
            val parts = message.split(" ")
            // Any extra space, or a missing field, gives a count other than three, and the line is
            // rejected.
            if (parts.size != 3) {
                Ln.e("Wrong number of parts")
                return null
            }

            if (parts[0] != "WT_ENCRYPTED_1TO1") {
                Ln.e("Wrong prefix")
                return null
            }

            if (!parts[1].startsWith("nonce:") || !parts[2].startsWith("data:")) {
                Ln.e("Wrong components")
                return null
            }

            val nonceString = parts[1].substring("nonce:".length).trimEnd()
            Ln.d("Nonce part $nonceString ${nonceString.length}")
            // The decoder throws on invalid base64 rather than returning null, so only layout
            // errors produce a null result here.
            val nonce = Base64.decode(nonceString, Base64.NO_PADDING)
            val dataString = parts[2].substring("data:".length).trimEnd()
            Ln.d("Data part $dataString ${dataString.length}")
            val data = Base64.decode(dataString, Base64.NO_PADDING)
            return PkiMessage(data, nonce)
        }
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as PkiMessage

        if (!message.contentEquals(other.message)) return false
        if (!nonce.contentEquals(other.nonce)) return false

        return true
    }

    override fun hashCode(): Int {
        var result = message.contentHashCode()
        result = 31 * result + nonce.contentHashCode()
        return result
    }

    override fun toString(): String {
        return "PkiMessage(message=${message.contentToString()}, nonce=${nonce.contentToString()})"
    }
}
