/*
 * Immutable record of one alarm, where any of its four text fields may be null.
 */
package com.wt.poclite.service

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class Alarm(val uid: String?, val type: String?, val severity: String?, val message: String?)
