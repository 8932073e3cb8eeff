/*
 * Declares callbacks for a chat head being added or removed, the arrangement changing, and a chat
 * head's animation starting or ending.
 */
package com.flipkart.chatheads;

import com.flipkart.chatheads.arrangement.ChatHeadArrangement;

public interface ChatHeadListener
{
    void onChatHeadAdded(Object key);

    void onChatHeadRemoved(Object key, boolean wasBinActive);

    void onChatHeadArrangementChanged(ChatHeadArrangement oldArrangement, ChatHeadArrangement newArrangement);

    void onChatHeadAnimateStart(ChatHead chatHead);

    void onChatHeadAnimateEnd(ChatHead chatHead);
}
