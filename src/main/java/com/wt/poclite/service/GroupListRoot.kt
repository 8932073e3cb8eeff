package com.wt.poclite.service

import com.squareup.moshi.JsonClass

/**
 * Root of the GroupList.php reply: the user's groups and the server's contacts. Moshi uses
 * GroupListRootJsonAdapter for this class.
 */
@JsonClass(generateAdapter = true)
data class GroupListRoot(
    val items: List<GroupListItem>,
    val contacts: List<ContactListItem>?
)
