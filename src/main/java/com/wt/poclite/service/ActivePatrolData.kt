/*
 * Holds one patrol message read by a Moshi adapter; every field is optional, so absent keys become
 * null or, for started, zero.
 */
package com.wt.poclite.service

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class ActivePatrolData(
    val starttag: String? = null,
    val clientname: String? = null,
    val routedata: List<ActivePatrolTag>? = null,

    val started: Int = 0,
    val domain: String? = null,
    val error: String? = null,
    val postedtag: String? = null,
    val event: String? = null,
    val action: String? = null,
    val message: String? = null,
    val tagname: String? = null,
) {
    companion object
}
