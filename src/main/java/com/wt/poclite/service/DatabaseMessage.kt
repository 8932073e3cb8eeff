/*
 * Base for one stored message, where equality and ordering are both decided solely by its
 * timestamp.
 */
package com.wt.poclite.service

/**
 * One Message from or to another user
 */
abstract class DatabaseMessage(val message: String, val fromuser: String, val userdisplayname: String, val time: Long, isread: Int) : Comparable<DatabaseMessage> {

	override fun toString(): String {
		return "Message{" +
                "time=" + time +
                ", fromuser='" + fromuser + '\'' +
                ", userdisplayname='" + userdisplayname + '\'' +
                ", message='" + message + '\'' +
                ", isRead=" + isRead +
                '}'
	}

	override operator fun equals(other: Any?): Boolean {
		// Two messages with the same time are equal even if their sender or text differ, which
		// matches hashCode below.
		return if(other === this) true else if(other !is DatabaseMessage) false else other.time == time
	}

	override fun compareTo(other: DatabaseMessage): Int {
        return when {
            time < other.time -> -1
            time == other.time -> 0
            else -> 1
        }
	}

	override fun hashCode(): Int {
		return time.hashCode()
	}

	/**
	 * Any positive stored flag counts as read, while 0 or a negative value counts as unread.
	 */
	val isRead: Boolean = isread > 0
}
