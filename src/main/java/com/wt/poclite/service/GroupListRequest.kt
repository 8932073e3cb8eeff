/*
 * Carries a user id, password, request string and two device identifiers, serialized to JSON by
 * Moshi.
 */
package com.wt.poclite.service

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class GroupListRequest(
    val uid: String,
    val password: String,
    val request: String,
    val iccid: String,
    val installid: String
)
