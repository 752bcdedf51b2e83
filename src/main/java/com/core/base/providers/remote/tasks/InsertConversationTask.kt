/*
 * Stores one conversation and its last message off the main thread, then announces it and syncs
 * its users. doInBackground uses only the first wrapper passed in. It inserts or updates the
 * conversation and goes on only when a local id comes back. It then links the last message to that
 * id, stores the message and each member status, posts the event picked by loadType, and syncs the
 * conversation's users. onPostExecute then removes this task from the shared tasks list by
 * matching taskId.
 */
package com.core.base.providers.remote.tasks

import android.os.AsyncTask
import com.core.base.bus.BusProvider
import com.core.base.bus.Event
import com.core.base.database.models.helpers.ConversationLastMessageWrapper
import com.core.base.providers.local.AudioMessageDataProvider
import com.core.base.providers.local.ConversationDataProvider
import com.core.base.providers.remote.ConversationSyncDataProvider
import com.core.base.utils.AudioMessageUtils

class InsertConversationTask(private val loadType: String,
                             private val tasks: ArrayList<InsertConversationTask>,
                             private val taskId: Int): AsyncTask<ConversationLastMessageWrapper?, Void, Void?>() {

    override fun doInBackground(vararg conversationsWrapper: ConversationLastMessageWrapper?): Void? {
        if(conversationsWrapper.isNotEmpty()){
            val conversationWrapper = conversationsWrapper[0]
            val conversation = conversationWrapper?.conversation
            val lastMessage = conversationWrapper?.lastMessage

            if(conversation != null){
                // A null id from the provider becomes -1, so both null and -1 skip every later
                // step, including the event and the user sync.
                val conversationId = ConversationDataProvider.getInstance().insertOrUpdateConversation(conversation) ?: -1
                if(conversationId != -1L){
                    conversation.id = conversationId

                    if(lastMessage != null){
                        // The message gets the local conversation id before it is saved, so it is
                        // stored under the row just written.
                        lastMessage.conversationLocalId = conversationId
                        AudioMessageDataProvider.getInstance().insertOrUpdateAudioMessage(lastMessage)

                        for(status in lastMessage.statuses){
                            // Statuses are stored with needSync false, so none is marked for
                            // upload.
                            AudioMessageUtils.saveStatusMessageForMember(lastMessage, status.userServerId, status.status, false)
                        }
                    }

                    // A loadType other than "over" or "below" posts no event, but the users are
                    // still synced below.
                    when(loadType){
                        "over" -> {
                            Event.NEW_CONVERSATION_RECEIVED.values.clear()
                            BusProvider.getBus().post(Event.NEW_CONVERSATION_RECEIVED)
                        }
                        "below" -> {
                            Event.OLD_CONVERSATIONS_RECEIVED.values.clear()
                            BusProvider.getBus().post(Event.OLD_CONVERSATIONS_RECEIVED)
                        }
                    }

                    ConversationSyncDataProvider.getInstance().syncConversationUsers(conversation)
                }
            }
        }

        return null
    }

    override fun onPostExecute(aVoid: Void?) {
        // Only the first task with a matching taskId is removed. The break also keeps the loop
        // from indexing past the list once it has shrunk.
        for(i in tasks.indices){
            if(tasks[i].taskId == taskId) {
                tasks.removeAt(i)
                break
            }
        }

        super.onPostExecute(aVoid)
    }
}
