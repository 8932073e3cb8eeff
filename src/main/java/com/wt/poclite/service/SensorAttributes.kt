/*
 * Holds a sensor payload's attributes object; every field is nullable, so absent keys parse to
 * null.
 */
package com.wt.poclite.service

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class SensorAttributes(
    val friendly_name: String?,
    val device_class: String?,
    val battery: Int?,
    val state: String?,
    val latitude: Double?,
    val longitude: Double?,
    val area: String?
)
