/*
 * Holds one user's talk state in one group, as kept in the talk history.
 */
package com.wt.poclite.model

data class UserTalkingInGroup(
    val uid: String,
    val groupId: String,
    val isTalking: Boolean
)
