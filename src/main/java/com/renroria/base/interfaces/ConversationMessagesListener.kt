/*
 * Callback contract that, for a given conversation, supplies its latest audio message and its
 * count of new messages.
 */
package com.renroria.base.interfaces

import com.core.base.database.models.AudioMessage
import com.core.base.database.models.Conversation

interface ConversationMessagesListener {
    fun getLastMessage(conversation: Conversation): AudioMessage

    fun getNewMessages(conversation: Conversation): Int
}
