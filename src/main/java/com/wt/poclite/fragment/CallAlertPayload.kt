/*
 * Alert text plus an optional audio URL that defaults to null.
 */
package com.wt.poclite.fragment

data class CallAlertPayload(
    val text: String,
    val audioUrl: String? = null,
)
