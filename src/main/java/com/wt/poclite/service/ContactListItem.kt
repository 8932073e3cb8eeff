/*
 * Holds one contact's identifier and nickname; Moshi generates its JSON adapter.
 */
package com.wt.poclite.service

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class ContactListItem(
    val contact: String,
    val nickname: String
)
