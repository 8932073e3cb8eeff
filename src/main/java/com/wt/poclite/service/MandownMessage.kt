/*
 * Builds and parses man-down chat texts that carry a location. newMessageText formats
 * "WT_MANDOWN_MESSAGE lat, lon, accuracy, millis". newMessage parses that format, or an older "Man
 * down, send help to lat, lon" text, into a MandownMessage and passes the raw text to
 * SqliteHelper.Message.
 */
package com.wt.poclite.service

import android.location.Location

import kotlin.math.roundToInt

import roboguice.util.Ln

import java.util.Locale

class MandownMessage(
    private val msg: String, stamp: Long, fromuser: String, userdisplayname: String,
    val lat: Double, val lon: Double, val accuracy: Long, gpsstatus: Int)
    : SqliteHelper.Message(msg, fromuser, userdisplayname, stamp, gpsstatus) {
    companion object {
        fun newMessageText(location: Location?) =
            if (location != null) String.format(Locale.ROOT, "WT_MANDOWN_MESSAGE %f, %f, %d, %d",
                location.latitude, location.longitude, location.accuracy.roundToInt(), System.currentTimeMillis())
            else String.format(Locale.ROOT, "WT_MANDOWN_MESSAGE %f, %f, %d, %d", 0.0, 0.0, 0, System.currentTimeMillis())

        /**
         * This accepts a shorter legacy prefix than newMessage needs, so a text can pass here yet
         * still make newMessage return null.
         */
        fun isMandownMessage(msg: String) =
            msg.startsWith("WT_MANDOWN_MESSAGE ") || msg.startsWith("Man down, send help")

        fun newMessage(fromuser: String, userdisplayname: String, msg: String, status: Int): MandownMessage? {
            val replayMessage : Array<String>
            if (msg.startsWith("Man down, send help to ")) {
                // 23 is the prefix length. For example, "Man down, send help to 1.5, 2.5" becomes
                // ["1.5", "2.5"].
                replayMessage = msg.substring(23).split(", ").dropLastWhile { it.isEmpty() }.toTypedArray()
            } else if (msg.startsWith("WT_MANDOWN_MESSAGE ")) {
                // 19 is the prefix length, and at most 5 parts are produced. For example,
                // "WT_MANDOWN_MESSAGE 1.5, 2.5, 10, 1234" becomes ["1.5", "2.5", "10", "1234"].
                replayMessage = msg.substring(19).split(", ".toRegex(), 5).toTypedArray()
            } else {
                return null
            }

            if (replayMessage.size < 2) {
                return null
            }

            // Unparsable coordinates silently stay 0.0, while a bad timestamp rejects the message.
            var lat = 0.0
            try {
                lat = replayMessage[0].toDouble()
            } catch (e: NumberFormatException) {
            }

            var lon = 0.0
            try {
                lon = replayMessage[1].trim { it <= ' ' }.toDouble()
            } catch (e: NumberFormatException) {
            }

            var acc = 0L
            // Accuracy and time are read only when there are at least four parts, so a two-part
            // legacy text keeps acc and tm at 0.
            if (replayMessage.size >= 4) {
                try {
                    acc = replayMessage[2].toLong()
                } catch (e: NumberFormatException) {
                }
            }

            var tm = 0L
            if (replayMessage.size >= 4) {
                try {
                    tm = replayMessage[3].trim { it <= ' ' }.toLong()
                } catch (e: NumberFormatException) {
                    // An unparsable timestamp rejects the whole message, so newMessage returns
                    // null.
                    Ln.e(e, "Could not parse time")
                    return null
                }
            }

            return MandownMessage(msg, tm, fromuser, userdisplayname, lat, lon, acc, status)
        }
    }
}
