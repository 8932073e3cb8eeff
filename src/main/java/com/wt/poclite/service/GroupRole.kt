package com.wt.poclite.service

/**
 * A user's role in a group, as the group list names it ("role" of the user's member entry).
 */
enum class GroupRole {
    NORMAL,
    GROUPMANAGER;

    /** The role string of the group list: the constant's name. */
    val value: String get() = name
}
