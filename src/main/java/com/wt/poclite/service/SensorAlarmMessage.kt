/*
 * Turns a sensor alarm JSON string into a SensorAlarmMessage with display text and coordinates.
 * newMessage parses the string into SensorJson with the shared RPC Moshi instance. It builds the
 * text from the mapped alarm when one is present, or else from the plain message or state.
 * Coordinates come from the attributes, and a parse failure or a null result keeps the raw string
 * with 0.0 coordinates.
 */
package com.wt.poclite.service

import fi.wt.json.RPC

class SensorAlarmMessage (
        private val msg: String,
        timestamp: Long, fromUser: String, userdisplayname: String,
        val lat: Double,
        val lon: Double,
        type: Int
) : DatabaseMessage(msg, fromUser, userdisplayname, timestamp, type) {

    companion object {
        fun newMessage(fromuser: String, userdisplayname: String, jsonString: String, type: Int): SensorAlarmMessage {
            return try {
                val json = RPC.moshi.adapter(SensorJson::class.java).fromJson(jsonString)
                if (json != null) {
                    val attr = json.attributes
                    // With map_to set, the text has up to three lines, e.g. "Sensor: Door\nArea:
                    // Hall\nMessage: Open"; an absent area or message drops its line, and trim
                    // removes the last newline.
                    val displayMsg = if (json.map_to != null) {
                        val sb = StringBuilder()
                        sb.append("Sensor: ${attr?.friendly_name}").append('\n')
                        attr?.area?.let { sb.append("Area: $it").append('\n') }
                        json.map_to.message?.let { sb.append("Message: $it").append('\n') }
                        sb.toString().trim()
                    } else {
                        // Without a mapping, message takes priority over state, and "Unknown"
                        // appears only when both are null.
                        json.message ?: json.state ?: "Unknown"
                    }
                    // The timestamp is when the payload was parsed here, not the payload's ts
                    // field.
                    SensorAlarmMessage(
                        displayMsg,
                        System.currentTimeMillis(),
                        fromuser,
                        userdisplayname,
                        lat = attr?.latitude ?: 0.0,
                        lon = attr?.longitude ?: 0.0,
                        type = type
                    )
                } else {
                    fallbackMessage(fromuser, userdisplayname, jsonString, type)
                }
            } catch (e: Exception) {
                // Malformed JSON throws instead of returning null, so both failure paths end in
                // the same raw-text message.
                fallbackMessage(fromuser, userdisplayname, jsonString, type)
            }
        }

        private fun fallbackMessage(fromuser: String, userdisplayname: String, msg: String, type: Int) =
            SensorAlarmMessage(
                msg, System.currentTimeMillis(), fromuser, userdisplayname,
                lat = 0.0, lon = 0.0, type = type
            )
    }
}
