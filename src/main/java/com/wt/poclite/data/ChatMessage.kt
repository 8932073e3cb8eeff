/*
 * Holds one chat message: its sender, its timestamp in epoch milliseconds and its text, plus
 * optional store identifiers. Messages are ordered by timestamp alone. The Time and Date views of
 * the timestamp are built only on first access and then cached.
 */
package com.wt.poclite.data

import android.text.format.Time

import com.wt.poclite.ui.TalkTarget

import java.util.Date

/**
 * messageId, seq and entity (the conversation) are set for messages kept in the SQLDelight store.
 */
class ChatMessage(val user: PTTUser, val longtime: Long, val message: String, val messageId: String? = null, val seq: Int = 0, val entity: TalkTarget? = null) : Comparable<ChatMessage> {
    @Volatile
    private var mTime: Time? = null
    @Volatile
    private var mDate: Date? = null
    /**
     * Built on first read and reused afterwards by toString's hour-and-minute formatting.
     */
    private val time: Time
        get() {
            if (mTime == null) {
                val time = Time()
                time.set(longtime)
                mTime = time
            }
            return mTime!!
        }
    val date: Date
        get() {
            if (mDate == null) {
                mDate = Date(longtime)
            }
            return mDate!!
        }

    /**
     * Two messages with the same longtime compare as 0 whatever their sender or text.
     */
    override fun compareTo(other: ChatMessage): Int {
        return longtime.compareTo(other.longtime)
    }

    override fun toString() = "$user ${time.format("%H:%M")} $message"

    /**
     * Fields are separated by single spaces with the text last, so the text itself may contain
     * spaces.
     */
    fun toStorageString() = "$longtime ${user.uid} $message"

    companion object {
        @JvmStatic
        fun newMessage(u: PTTUser, time: Long, msg: String): ChatMessage {
            return ChatMessage(u, time, msg)
        }
    }
}
