/*
 * Describes one route tag; only tagid is required, and the two flags derive from radius and exit,
 * so defaults read as invalid and unvisited.
 */
package com.wt.poclite.service

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class ActivePatrolTag(
    val tagid: String,
    val clientname: String = "",
    val message: String = "",
    val tagname: String = "",
    val latitude: Double = 0.0,
    val longitude: Double = 0.0,
    val radius: Int = 0,
    val waittime: Long = 0L,
    val entry: Long = 0L,
    val exit: Long = 0L
) {
    val isValidLocation = radius > 0
    val isVisited = exit > 0L
}
