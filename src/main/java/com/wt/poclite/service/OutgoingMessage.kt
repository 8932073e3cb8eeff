/*
 * Wraps an outgoing message as a three-string argument array (user, sequence number, text) and
 * records its creation time; a shared concurrent map indexes messages by sequence string.
 */
package com.wt.poclite.service

import java.util.concurrent.ConcurrentHashMap

class OutgoingMessage private constructor(val args: Array<String>) {

    val user get() = args[0]
    val seq get() = args[1]
    val message get() = args[2]
    val sendTime = System.nanoTime()

    companion object {
        fun newInstance(user: String, seq: Int, message: String): OutgoingMessage = OutgoingMessage(arrayOf(user, "$seq", message))
        fun newInstance(args: Array<String>): OutgoingMessage = OutgoingMessage(args)

        val messagesBySeq = ConcurrentHashMap<String, OutgoingMessage>(5, 0.75f, 3)
    }
}
