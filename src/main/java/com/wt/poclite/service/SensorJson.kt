/*
 * Top-level sensor alarm payload; every field is nullable, and map_to carries an optional Alarm.
 */
package com.wt.poclite.service

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class SensorJson(
    val ha_domain: String?,
    val entity_id: String?,
    val state: String?,
    val ts: String?,
    val attributes: SensorAttributes?,
    val uid: String?,
    val type: String?,
    val severity: String?,
    val message: String?,
    val map_to: Alarm?
)
