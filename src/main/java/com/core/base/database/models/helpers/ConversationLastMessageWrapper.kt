/*
 * Pairs a conversation with its last audio message; either side may be null.
 */
package com.core.base.database.models.helpers

import com.core.base.database.models.AudioMessage
import com.core.base.database.models.Conversation

data class ConversationLastMessageWrapper(
    val conversation: Conversation?, val lastMessage: AudioMessage?
)
