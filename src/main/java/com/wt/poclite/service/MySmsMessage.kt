package com.wt.poclite.service

/**
 * fromUser is passed twice to Message. The message text is also kept here as msg.
 */
class MySmsMessage(
    private val msg: String,
    time: Long,
    fromUser: String,
    val id: String,
    type: Int,
) : SqliteHelper.Message(
        msg,
        fromUser,
        fromUser,
        time,
        type,
    ) {
    companion object {
        /**
         * Takes the arguments in a different order from the constructor and reorders them.
         */
        fun newMessage(
            fromUser: String,
            time: Long,
            id: String,
            msg: String,
            type: Int,
        ): MySmsMessage = MySmsMessage(msg, time, fromUser, id, type)
    }
}
