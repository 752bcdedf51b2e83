/*
 * Clears locally stored chat data, either all at once or for chosen messages and conversations,
 * and tells the rest of the app through bus events. One shared instance holds an
 * OnRecyclerListener, given through init, that removes files on disk while the data providers
 * remove stored records. The bulk methods wipe every provider and post LOG_OUT or RESET_CACHE. The
 * per-item methods look records up by server id and delete dependents first: statuses before their
 * message, and messages and user relationships before their conversation, with each file or
 * directory removed before its row.
 */
package com.core.base.utils

import android.os.AsyncTask

import com.core.base.bus.BusProvider
import com.core.base.bus.Event
import com.core.base.database.models.AudioMessage
import com.core.base.database.models.AudioMessageStatus
import com.core.base.database.models.Conversation
import com.core.base.database.models.ConversationUserRelationship
import com.core.base.providers.local.AudioMessageDataProvider
import com.core.base.providers.local.AudioMessageStatusDataProvider
import com.core.base.providers.local.ConversationDataProvider
import com.core.base.providers.local.ConversationUserRelationshipDataProvider
import com.core.base.providers.local.UserDataProvider
import com.core.base.providers.remote.AudioMessageSyncDataProvider
import com.core.base.providers.remote.ConversationSyncDataProvider

class RecyclerUtils private constructor()
{
    /**
     * Callbacks for file-system cleanup, so this class itself only deals with stored records and
     * events.
     */
    interface OnRecyclerListener {

        fun deleteAppDir()
        fun deleteConversationDir(conversation: Conversation)
        fun deleteMessageFile(audioMessage: AudioMessage)
    }

    /**
     * Set by init; while null, the per-item delete methods skip all their work and the bulk
     * methods skip only the directory deletion.
     */
    private var onRecyclerListener: OnRecyclerListener? = null

    companion object {

        private val instance: RecyclerUtils = RecyclerUtils()

        @JvmStatic
        fun getInstance(): RecyclerUtils {
            return instance
        }
    }

    /**
     * Can be called again; each call replaces the listener used by all later deletions.
     */
    fun init(listener: OnRecyclerListener) {

        this.onRecyclerListener = listener
    }

    /**
     * Returns at once and does the work on AsyncTask's shared background executor, so LOG_OUT is
     * posted from that background thread only after every provider is wiped and the app directory
     * is gone.
     */
    fun deleteAllCacheData() {

        AsyncTask.execute(Runnable {

            // Unlike resetCache, this also removes user records.
            UserDataProvider.getInstance().deleteAllData()
            AudioMessageStatusDataProvider.getInstance().deleteAllData()
            AudioMessageDataProvider.getInstance().deleteAllData()
            ConversationUserRelationshipDataProvider.getInstance().deleteAllData()
            AudioMessageDataProvider.getInstance().reset()
            // Conversations go after messages, statuses and relationships, the same order
            // deleteSpecificConversation uses.
            ConversationDataProvider.getInstance().deleteAllData()
            ConversationDataProvider.getInstance().reset()
            ConversationSyncDataProvider.getInstance().resetCacheData()
            AudioMessageSyncDataProvider.getInstance().resetCacheData()

            this.onRecyclerListener?.deleteAppDir()

            // The event object is shared, so its values map is cleared to drop keys left from an
            // earlier post; LOG_OUT goes out with no values.
            Event.LOG_OUT.values.clear()
            BusProvider.getBus().post(Event.LOG_OUT)
        })
    }

    /**
     * Same wipe as deleteAllCacheData without the user records, but it runs synchronously on the
     * caller's thread and ends by posting RESET_CACHE, so a main-thread call blocks that thread
     * for the whole cleanup.
     */
    fun resetCache()
    {
        AudioMessageStatusDataProvider.getInstance().deleteAllData()
        AudioMessageDataProvider.getInstance().deleteAllData()
        ConversationUserRelationshipDataProvider.getInstance().deleteAllData()
        ConversationDataProvider.getInstance().deleteAllData()
        ConversationSyncDataProvider.getInstance().resetCacheData()
        AudioMessageSyncDataProvider.getInstance().resetCacheData()
        ConversationDataProvider.getInstance().reset()
        AudioMessageDataProvider.getInstance().reset()

        this.onRecyclerListener?.deleteAppDir()

        Event.RESET_CACHE.values.clear()
        BusProvider.getBus().post(Event.RESET_CACHE)
    }

    /**
     * Ids with no matching local message are skipped. Each deleted message posts its own
     * CONVERSATION_UPDATED, so three ids from one conversation produce three events carrying the
     * same server_id.
     */
    fun deleteSpecificAudioMessages(messagesServerIds: ArrayList<Long>)
    {
        for (currentId in messagesServerIds)
        {
            val audioMessage: AudioMessage? = AudioMessageDataProvider.getInstance().getAudioMessageByServerId(
                currentId
            )

            if (audioMessage != null)
            {
                // Read before the delete so the event can name the conversation the message
                // belonged to.
                val conversationServerId: Long = audioMessage.conversationServerId
                deleteSpecificAudioMessage(audioMessage)

                // Keyed by server_id here, while deactivateSpecificConversations puts the local id
                // under id, so subscribers see either key.
                Event.CONVERSATION_UPDATED.values.clear()
                Event.CONVERSATION_UPDATED.values.put("server_id", conversationServerId)
                BusProvider.getBus().post(Event.CONVERSATION_UPDATED)
            }
        }
    }

    private fun deleteSpecificAudioMessage(audioMessage: AudioMessage)
    {
        // With no listener nothing is removed, though deleteSpecificAudioMessages still posts its
        // update event.
        if (this.onRecyclerListener != null)
        {
            val audioMessageStatuses: ArrayList<AudioMessageStatus>? = AudioMessageStatusDataProvider.getInstance().getMessageStatuses(
                audioMessage
            )

            if (audioMessageStatuses != null && !audioMessageStatuses.isEmpty())
            {
                for (audioMessageStatus in audioMessageStatuses)
                {
                    AudioMessageStatusDataProvider.getInstance().deleteAudioMessageStatus(audioMessageStatus)
                }
            }

            // The file is removed before the message row, the same file-then-row order
            // deleteSpecificConversation uses for the directory.
            this.onRecyclerListener?.deleteMessageFile(audioMessage)
            AudioMessageDataProvider.getInstance().deleteAudioMessage(audioMessage)
        }
    }

    /**
     * Marks conversations INACTIVE and saves them instead of deleting anything. Unknown server ids
     * are skipped, and each updated conversation posts CONVERSATION_UPDATED with its local id.
     */
    fun deactivateSpecificConversations(conversationsServerIds: ArrayList<Long>)
    {
        for (currentId in conversationsServerIds)
        {
            val conversation: Conversation? = ConversationDataProvider.getInstance().getConversationWithServerId(currentId)

            if (conversation != null)
            {
                conversation.status = Conversation.INACTIVE
                ConversationDataProvider.getInstance().insertOrUpdateConversation(conversation)

                Event.CONVERSATION_UPDATED.values.clear()
                Event.CONVERSATION_UPDATED.values.put("id", conversation.id)
                BusProvider.getBus().post(Event.CONVERSATION_UPDATED)
            }
        }
    }

    /**
     * Unlike the other per-id methods, this posts no event, so any refresh notice is left to the
     * caller.
     */
    fun deleteSpecificConversations(conversationsServerIds: ArrayList<Long>)
    {
        for (currentId in conversationsServerIds)
        {
            val conversation: Conversation? = ConversationDataProvider.getInstance().getConversationWithServerId(currentId)

            if (conversation != null) {
                deleteSpecificConversation(conversation)
            }
        }

    }

    /**
     * Removes a conversation and everything under it: each message with its statuses and file,
     * then its user relationships, then its directory, and last its own row. Does nothing until
     * init has set a listener.
     */
    fun deleteSpecificConversation(conversation: Conversation)
    {

        if (this.onRecyclerListener != null)
        {
            val audioMessages: ArrayList<AudioMessage>? = AudioMessageDataProvider.getInstance().getLocalAudioMessages(
                conversation,
                false
            )

            // A null list and an empty list both mean there are no messages to remove.
            if (audioMessages != null && !audioMessages.isEmpty())
            {
                for (audioMessage in audioMessages)
                {
                    deleteSpecificAudioMessage(audioMessage)
                }
            }

            val conversationRelationships: ArrayList<ConversationUserRelationship>? = ConversationUserRelationshipDataProvider.getInstance().getConversationUserRelationshipWithConversationId(
                conversation.id
            )

            if (conversationRelationships != null && !conversationRelationships.isEmpty())
            {
                for (conversationUserRelationship in conversationRelationships)
                {
                    ConversationUserRelationshipDataProvider.getInstance().deleteConversationUserRelationship(
                        conversationUserRelationship
                    )
                }
            }

            this.onRecyclerListener?.deleteConversationDir(conversation)
            ConversationDataProvider.getInstance().deleteConversation(conversation)
        }
    }
}
