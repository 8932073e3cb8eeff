/*
 * Holds the fields Moshi writes and reads for this request. timestamp and tagid have defaults.
 * latitude and longitude are taken, when each instance is built, from PTTLocationer's last
 * unfiltered location, or 0.0 if there is none.
 */
package com.wt.poclite.service

import com.squareup.moshi.JsonClass
import fi.wt.android.PTTLocationer

@JsonClass(generateAdapter = true)
data class NfcPostRequest(
        val uid: String,
        val password: String,
        val iccid: String,
        val installid: String,
        val request: String,
        val timestamp:Long = 0,
        val tagid:String = "",
        val latitude: Double = PTTLocationer.lastUnfilteredLocation.value?.latitude ?: 0.0,
        val longitude: Double = PTTLocationer.lastUnfilteredLocation.value?.longitude ?: 0.0
)
