/*
 * Turns SOS text messages into SosMessage objects that extend SqliteHelper.Message and keep the
 * raw text as the message body. After a fixed prefix, the text holds latitude and longitude
 * separated by commas, optionally followed by accuracy and time.
 */
package com.wt.poclite.service

import roboguice.util.Ln

class SosMessage(
    private val msg: String,
    time: Long,
    fromUser: String,
    userDisplayName: String,
    val lat: Double,
    val lon: Double,
    val accuracy: Long,
    isread: Int
) : SqliteHelper.Message(msg, fromUser, userDisplayName, time, isread) {
    companion object {
        fun isSosMessage(msg: String): Boolean {
            return msg.startsWith("WT_SOS_MESSAGE ")
        }

        fun newMessage(fromUser: String, userDisplayName: String, msg: String, isread: Int): SosMessage? {
            if (msg.startsWith("WT_SOS_MESSAGE ")) {
                // The prefix is 15 characters long, so args starts right after its trailing space.
                val args = msg.substring(15)
                // Splits on comma-space into at most five parts, e.g. "60.1, 24.9, 15, 1000" gives
                // latitude, longitude, accuracy and time.
                val splits = args.split(", ".toRegex(), 5).toTypedArray()
                if (splits.size < 2) {
                    Ln.e("Too short SOS")
                    return null
                }
                // A latitude or longitude that cannot be parsed falls back to 0.0 instead of
                // rejecting the message.
                var lat = 0.0
                var lon = 0.0
                try {
                    lat = splits[0].toDouble()
                } catch (_: NumberFormatException) {
                }
                try {
                    lon = splits[1].trim { it <= ' ' }.toDouble()
                } catch (_: NumberFormatException) {
                }
                val time: Long
                val accuracy: Long
                // Accuracy and time are read only when at least four parts exist. With two or
                // three parts both stay 0, and any third part is ignored.
                if (splits.size >= 4) {
                    accuracy = try {
                        splits[2].toLong()
                    } catch (_: NumberFormatException) {
                        0
                    }
                    try {
                        // A bad time rejects the whole message, while a bad accuracy only becomes
                        // 0.
                        time = splits[3].trim { it <= ' ' }.toLong()
                    } catch (e: NumberFormatException) {
                        Ln.e(e, "Could not parse time")
                        return null
                    }
                } else {
                    accuracy = 0
                    time = 0
                }
                return SosMessage(msg, time, fromUser, userDisplayName, lat, lon, accuracy, isread)
            }
            Ln.e("Wrong prefix")
            return null
        }
    }
}
