// Stands in for com.flipkart.chatheads.ChatHeadManager of Flipkart's chat heads library (not
// served): the members PTTChatHeadManager calls. DefaultChatHeadManager implements it.
package com.flipkart.chatheads

import android.os.Bundle
import com.flipkart.chatheads.arrangement.ChatHeadArrangement
import com.flipkart.chatheads.config.ChatHeadDefaultConfig

interface ChatHeadManager<T> {
    fun findChatHeadByKey(key: T): ChatHead<T>?

    fun addChatHead(key: T, isSticky: Boolean, animated: Boolean): ChatHead<T>

    fun removeAllChatHeads(userTriggered: Boolean)

    fun bringToFront(chatHead: ChatHead<T>)

    fun setArrangement(arrangement: Class<out ChatHeadArrangement>, extras: Bundle?)

    fun setConfig(config: ChatHeadDefaultConfig)

    fun setViewAdapter(chatHeadViewAdapter: ChatHeadViewAdapter<T>)

    fun setListener(listener: ChatHeadListener)

    fun setOnItemSelectedListener(onItemSelectedListener: OnItemSelectedListener<T>)

    interface OnItemSelectedListener<T> {
        /**
         * Returns true when the selection is handled here; otherwise the head opens or closes its view.
         */
        fun onChatHeadSelected(key: T, chatHead: ChatHead<T>): Boolean
    }
}
