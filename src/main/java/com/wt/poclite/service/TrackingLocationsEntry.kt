/*
 * Wraps a list of TrackingEntry reports as one JSON object, defaulting to an empty list.
 */
package com.wt.poclite.service

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class TrackingLocationsEntry(
    val locations: List<TrackingEntry> = listOf()
)
