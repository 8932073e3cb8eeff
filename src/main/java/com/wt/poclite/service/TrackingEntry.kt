/*
 * Holds one user's position report in compact integer units as sent, converting them on demand:
 * decimeters to meters, centidegrees to degrees and seconds to milliseconds. Sentinel defaults
 * mark absent values, and the has* checks test for them before toLocation copies a bearing or
 * altitude.
 */
package com.wt.poclite.service

import android.location.Location
import com.squareup.moshi.JsonClass
import roboguice.util.Ln

@JsonClass(generateAdapter = true)
data class TrackingEntry(
    val username: String = "",
    val timestamp: Long = 0,

    val latitude: Double = 0.0,
    val longitude: Double = 0.0,

    val accuracy: Int = 0,// in decimeters
    val speed: Int = 0,

    val bearing: Int = -1,// in centidegrees.
    val altitude: Int = -100000,// in decimeters
    val nick: String = "",

    val network_subtype: Int = 0,// see networkSubtype()

    val batterylevel: Int = 0,

    val powersource: Int = 0,// see hasPowerSourcePlugged()

    val lastpresence: Long = 0,
){
    /**
     * Each of these divides by the unit factor. For example, accuracy 25 gives 2.5 m and bearing
     * 9000 gives 90.0 degrees.
     */
    fun accuracyMeters():Float{ return accuracy / 10f }
    fun bearingDegrees():Float{ return bearing / 100f }
    fun altitudeMeters():Float{ return altitude / 10f }

    /**
     * -100000, the altitude default, means no altitude. Any other value, 0 included, counts as
     * present.
     */
    fun hasAltitude():Boolean{ return altitude != -100000 }
    /**
     * Accepts 0 to 35999 centidegrees, so both the default -1 and 36000 count as no bearing.
     */
    fun hasBearing():Boolean{ return bearing>=0 && bearing<36000 }

    /**
     * timestamp and lastpresence hold seconds, so 1 becomes 1000 ms.
     */
    fun timestampMillis():Long { return timestamp * 1000 }
    fun lastPresenceMillis():Long { return lastpresence * 1000 }

    /**
     * The fix as a Location, as PTTUser.lastLocation holds it. Bearing and altitude are set only
     * when present.
     */
    fun toLocation(): Location = Location("tracking").apply {
        time = timestampMillis()
        // The qualifier is needed because inside apply the bare name resolves to the Location's
        // own property.
        latitude = this@TrackingEntry.latitude
        longitude = this@TrackingEntry.longitude
        accuracy = accuracyMeters()
        if (this@TrackingEntry.hasBearing()) bearing = bearingDegrees()
        if (this@TrackingEntry.hasAltitude()) altitude = altitudeMeters().toDouble()
    }

    fun isMoving():Boolean { return hasBearing() && speed > 1 }

    fun hasBatteryLevel():Boolean { return batterylevel > 0}
    /**
     * Only 0 returns false. The codes 1, 2, 4 and 8, and every unknown code, return true; unknown
     * codes are also logged.
     */
    fun hasPowerSourcePlugged():Boolean { when(powersource){
        0 -> {
            return false// battery!
        }
        1,2,4,8 -> {
            // power source
            return true
        }
        else -> {
            // invalid value?!
            Ln.d("Unknown/new power source type " + powersource)
            return true
        }
    }}
    /**
     * Codes 11 and 19, negatives and anything above 20 fall to the else branch, so 11 gives
     * "NETWORK_TYPE 11".
     */
    fun networkSubtype(): String { when(network_subtype){
        0 -> return "WIFI"
        1 -> return "GPRS"
        2 -> return "EDGE"
        3 -> return "UMTS"
        4 -> return "CDMA"
        5 -> return "EVDO_0"
        6 -> return "EVDO_A"
        7 -> return "1xRTT"
        8 -> return "HSDPA"
        9 -> return "HSUPA"
        10 -> return "HSPA"
        12 -> return "EVDO_B"
        13 -> return "LTE"
        14 -> return "EHRPD"
        15 -> return "HSPAP"
        16 -> return "GSM"
        17 -> return "TD_SCDMA"
        18 -> return "IWLAN"
        20 -> return "5G SA"

        else -> return "NETWORK_TYPE " + network_subtype
    }}
}
