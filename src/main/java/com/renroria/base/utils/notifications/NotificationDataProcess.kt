/*
 * Routes each incoming push message by its "notification_type" data field to a handler that parses
 * the "data" payload, updates local storage through the data providers, and announces the change
 * on the event bus. Most handlers do their work inside AsyncTask.execute. The "message",
 * "user_changed", "unlock_item" and "reset_cache" paths run on the calling thread. Every bus post
 * reuses a shared Event constant: the handler clears its values map, fills it, then posts, so keys
 * left by an earlier post of that event are removed first. getDataAsBundle is a separate helper
 * that flattens a JSON object into a string Bundle.
 */
package com.renroria.base.utils.notifications

import android.os.AsyncTask
import android.os.Bundle

import com.core.base.bus.BusProvider
import com.core.base.bus.Event
import com.core.base.database.models.Conversation
import com.core.base.database.models.User
import com.core.base.parsers.AudioMessagesParser
import com.core.base.parsers.ConversationsParser
import com.core.base.parsers.UsersParser
import com.core.base.providers.local.AudioMessageDataProvider
import com.core.base.providers.local.ConversationDataProvider
import com.core.base.providers.local.ConversationUserRelationshipDataProvider
import com.core.base.providers.local.UserDataProvider
import com.core.base.providers.remote.ConversationSyncDataProvider
import com.core.base.providers.remote.UserSyncDataProvider
import com.core.base.utils.AudioMessageUtils
import com.core.base.utils.RecyclerUtils
import com.core.base.utils.UnlockUtils
import com.core.base.utils.UserUtils
import com.core.base.utils.api.GenericCallback
import com.core.base.utils.auth.UserAuth
import com.google.firebase.messaging.RemoteMessage

import org.json.JSONException
import org.json.JSONObject

object NotificationDataProcess {

    @JvmStatic
    fun processNotification(remoteMessage: RemoteMessage) {
        // A message without this key gives null, and the let below skips it, so nothing is
        // processed.
        val notificationType = remoteMessage.data["notification_type"]
        notificationType?.let {
            // Types are matched as exact strings, and a type that matches no branch is silently
            // ignored.
            when(notificationType) {
                "friend_request" -> NotificationDataProcess.processFriendRequest(remoteMessage)
                "friend_request_approval" -> NotificationDataProcess.processFriendRequestApproval(remoteMessage)
                "delete_group" -> NotificationDataProcess.processGroupDeleted(remoteMessage)
                "leave_group" -> NotificationDataProcess.processUserLeftGroup(remoteMessage)
                "remove_data" -> NotificationDataProcess.processRemoveData(remoteMessage)
                "update_conversation" -> NotificationDataProcess.processConversationUpdate(remoteMessage)
                "message" -> NotificationDataProcess.processMessageNotification(remoteMessage)
                "message_state" -> NotificationDataProcess.processMessageStatusChangedNotification(remoteMessage)
                "group_created" -> NotificationDataProcess.processGroupCreated(remoteMessage)
                "user_changed" -> NotificationDataProcess.processUserChangedNotification(remoteMessage)
                "reset_cache" -> RecyclerUtils.getInstance().resetCache()
                "unlock_item" -> NotificationDataProcess.processUnlockedItems(remoteMessage)
                "user_updated" -> NotificationDataProcess.processUserDataUpdate(remoteMessage)
            }
        }
    }

    /**
     * The payload is turned into a map and handed to UserAuth, and no bus event is posted here; a
     * missing "data" field does nothing.
     */
    private fun processUserDataUpdate(remoteMessage: RemoteMessage) {
        val dataString = remoteMessage.data["data"]

        // The string is read before scheduling, so the background block only captures the payload
        // text, not the RemoteMessage.
        AsyncTask.execute {
            dataString?.let {
                val data = UsersParser.getInstance().parseUserToHashMap(it)
                UserAuth.getInstance().updateUserData(data)
            }
        }
    }

    private fun processUserLeftGroup(remoteMessage: RemoteMessage) {
        val dataString = remoteMessage.data["data"]

        AsyncTask.execute {
            dataString?.let {
                try {
                    val dataJson = JSONObject(it)
                    // -1 is the sentinel for a missing or non-numeric key, which skips the lookup.
                    // For example, {"user_id":7} with no conversation_id leaves group null, so
                    // nothing is deleted or posted.
                    val groupServerId = dataJson.optLong("conversation_id", -1)
                    val userServerId = dataJson.optLong("user_id", -1)

                    var group: Conversation? = null
                    if(groupServerId != -1L) {
                        group = ConversationDataProvider.getInstance().getConversationWithServerId(groupServerId)
                    }
                    var user: User? = null
                    if(userServerId != -1L) {
                        user = UserDataProvider.getInstance().loadUserWithServerId(userServerId)
                    }

                    group?.let {group ->
                        user?.let {user ->
                            val relationships = ConversationUserRelationshipDataProvider.getInstance()
                                    .getConversationUserRelationshipWithConversationId(group.id)
                            // Only the relationships of the leaving user are deleted, and the
                            // other members' links to the group stay.
                            for(relationship in relationships) {
                                if(relationship.userLocalId == user.id) {
                                    ConversationUserRelationshipDataProvider.getInstance()
                                            .deleteConversationUserRelationship(relationship)
                                }
                            }
                            Event.USER_LEFT_GROUP.values.clear()
                            // The event carries local ids, not the server ids from the payload.
                            Event.USER_LEFT_GROUP.values["conversation_id"] = group.id
                            Event.USER_LEFT_GROUP.values["user_id"] = user.id
                            BusProvider.getBus().post(Event.USER_LEFT_GROUP)
                        }
                    }
                } catch (e: JSONException){
                    // Malformed JSON is only logged, so no relationship is deleted and no event is
                    // posted.
                    e.printStackTrace()
                }
            }
        }
    }

    private fun processGroupDeleted(remoteMessage: RemoteMessage) {
        val dataString = remoteMessage.data["data"]

        AsyncTask.execute {
            dataString?.let {
                try {
                    val dataJson = JSONObject(it)
                    val groupServerId = dataJson.optLong("conversation_id", -1)

                    // The local row is deleted before posting, so subscribers get only the server
                    // id and cannot look the conversation up locally.
                    if(groupServerId != -1L) {
                        ConversationDataProvider.getInstance()
                                .deleteConversationWithServerId(groupServerId)

                        Event.DELETE_CONVERSATION.values.clear()
                        Event.DELETE_CONVERSATION.values["server_id"] = groupServerId
                        BusProvider.getBus().post(Event.DELETE_CONVERSATION)
                    }
                } catch (e: JSONException){
                    e.printStackTrace()
                }
            }
        }
    }

    /**
     * The parsed user is posted to subscribers without being stored here. If parsing yields null,
     * nothing is posted.
     */
    private fun processFriendRequestApproval(remoteMessage: RemoteMessage) {
        val dataString = remoteMessage.data["data"]

        AsyncTask.execute {
            dataString?.let {
                val user = UsersParser.getInstance().parseUser(it)
                user?.let {
                    Event.FRIEND_REQUEST_APPROVED.values.clear()
                    Event.FRIEND_REQUEST_APPROVED.values["user"] = it
                    BusProvider.getBus().post(Event.FRIEND_REQUEST_APPROVED)
                }
            }
        }
    }

    /**
     * The same flow as the approval handler, but it posts FRIEND_REQUEST. The user is not saved
     * locally by this method.
     */
    private fun processFriendRequest(remoteMessage: RemoteMessage) {
        val dataString = remoteMessage.data["data"]

        AsyncTask.execute {
            dataString?.let {
                val user = UsersParser.getInstance().parseUser(it)
                user?.let {
                    Event.FRIEND_REQUEST.values.clear()
                    Event.FRIEND_REQUEST.values["user"] = it
                    BusProvider.getBus().post(Event.FRIEND_REQUEST)
                }
            }
        }
    }

    private fun processGroupCreated(remoteMessage: RemoteMessage) {
        val dataString = remoteMessage.data["data"]

        AsyncTask.execute {
            dataString?.let {
                // The parser reduces the payload to a conversation server id.
                val conversationServerId = ConversationsParser.getInstance().parseGroupCreated(it)

                val conversation = ConversationDataProvider.getInstance().getConversationWithServerId(conversationServerId)
                // A remote fetch happens only when no local conversation with that server id
                // exists yet.
                if(conversation == null) {
                    ConversationSyncDataProvider.getInstance().fetchConversation(conversationServerId, object: GenericCallback<Conversation> {
                        override fun success(result: Conversation) {
                        }

                        override fun failure(error: Exception) {
                            error.printStackTrace()
                        }
                    })
                }
            }
        }
    }

    private fun processConversationUpdate(remoteMessage: RemoteMessage) {
        val dataString = remoteMessage.data["data"]

        AsyncTask.execute {
            dataString?.let {
                // A null parse result skips both the update and the event.
                val data = ConversationsParser.getInstance().parseConversationForUpdate(it)

                data?.let {
                    // Storage is updated before the event is posted, so subscribers reacting to
                    // the server id read the new data.
                    ConversationDataProvider.getInstance().updateConversation(it)

                    Event.CONVERSATION_DATA_UPDATED.values.clear()
                    Event.CONVERSATION_DATA_UPDATED.values["server_id"] = data.serverId
                    BusProvider.getBus().post(Event.CONVERSATION_DATA_UPDATED)
                }
            }
        }
    }

    private fun processRemoveData(remoteMessage: RemoteMessage) {
        val dataString = remoteMessage.data["data"]

        AsyncTask.execute {
            dataString?.let {
                // The same payload is parsed twice, once for conversation ids and once for message
                // ids. Either, both or neither event can be posted.
                val conversationServerIds = ConversationsParser.getInstance().parseConversationsForRemove(it)
                if(conversationServerIds.isNotEmpty()) {
                    //deactivate conversations
                    RecyclerUtils.getInstance().deactivateSpecificConversations(conversationServerIds)

                    Event.DELETE_CONVERSATIONS.values.clear()
                    Event.DELETE_CONVERSATIONS.values["server_ids"] = conversationServerIds
                    BusProvider.getBus().post(Event.DELETE_CONVERSATIONS)
                }

                // Message removal runs after conversation deactivation and is independent of it.
                val messageServerIds = AudioMessagesParser.getInstance().parseMessagesForRemove(it)
                if(messageServerIds.isNotEmpty()) {
                    RecyclerUtils.getInstance().deleteSpecificAudioMessages(messageServerIds)

                    Event.DELETE_MESSAGES.values.clear()
                    Event.DELETE_MESSAGES.values["server_ids"] = messageServerIds
                    BusProvider.getBus().post(Event.DELETE_MESSAGES)
                }
            }
        }
    }

    private fun processMessageStatusChangedNotification(remoteMessage: RemoteMessage){
        val dataString = remoteMessage.data["data"]

        AsyncTask.execute {
            dataString?.let {
                val status = AudioMessagesParser.getInstance().parseStatus(it)

                status?.let {
                    val audioMessage = AudioMessageDataProvider.getInstance()
                            .getAudioMessageByServerId(status.messageServerId) ?: return@execute
                    // The status record is given the local id of the stored message it refers to.
                    status.messageLocalId = audioMessage.id

                    // The status is saved for the member identified by the status's user server
                    // id.
                    AudioMessageUtils.saveStatusMessageForMember(audioMessage, status.userServerId, status.status, false)

                    Event.MESSAGE_UPDATED.values.clear()
                    Event.MESSAGE_UPDATED.values["id"] = audioMessage.id
                    BusProvider.getBus().post(Event.MESSAGE_UPDATED)

                    Event.CONVERSATION_UPDATED.values.clear()
                    // -1 means the message has no local conversation id, so the event falls back
                    // to the conversation's server id.
                    if(audioMessage.conversationLocalId!=-1L) {
                        Event.CONVERSATION_UPDATED.values["id"] = audioMessage.conversationLocalId
                    } else {
                        Event.CONVERSATION_UPDATED.values["server_id"] = audioMessage.conversationServerId
                    }
                    BusProvider.getBus().post(Event.CONVERSATION_UPDATED)
                }
            }
        }
    }

    private fun processMessageNotification(remoteMessage: RemoteMessage) {
        // Unlike most handlers, this runs on the caller's thread. A null message skips everything
        // below via the safe calls.
        val audioMessage = AudioMessageUtils.getAudioMessageFromMap(remoteMessage.data)
        audioMessage?.setNeedSync(false)

        audioMessage?.conversationServerId?.let{serverId ->
            val conversation = ConversationDataProvider.getInstance().getConversationWithServerId(serverId)
            // With no local conversation, it is fetched first, and the message is stored only
            // inside the success callback with the fetched local id. On failure the message is
            // dropped after logging.
            if(conversation == null) {
                ConversationSyncDataProvider.getInstance()
                        .fetchConversation(serverId, object: GenericCallback<Conversation> {
                            override fun success(result: Conversation) {
                                // The local conversation id must be set before the insert, so the
                                // stored message is linked to its conversation.
                                audioMessage.conversationLocalId = result.id
                                AudioMessageDataProvider.getInstance().insertOrUpdateAudioMessage(audioMessage)

                                // Statuses are saved after the message is inserted.
                                AudioMessageUtils.saveStatusesForReceivedMessages(audioMessage)

                                Event.NEW_MESSAGE_RECEIVED.values.clear()
                                BusProvider.getBus().post(Event.NEW_MESSAGE_RECEIVED)

                                // The conversation is refreshed for new messages after the event
                                // is posted, using its local id.
                                ConversationDataProvider.getInstance().updateConversationForNewMessages("local", result.id)
                            }

                            override fun failure(error: Exception) {
                                error.printStackTrace()
                            }
                        })
            } else {
                // The conversation already exists locally, so this branch runs the same steps as
                // the success callback at once.
                audioMessage.conversationLocalId = conversation.id
                AudioMessageDataProvider.getInstance().insertOrUpdateAudioMessage(audioMessage)

                AudioMessageUtils.saveStatusesForReceivedMessages(audioMessage)

                Event.NEW_MESSAGE_RECEIVED.values.clear()
                BusProvider.getBus().post(Event.NEW_MESSAGE_RECEIVED)

                ConversationDataProvider.getInstance().updateConversationForNewMessages("local", conversation.id)
            }
        }
    }

    @JvmStatic
    fun getDataAsBundle(dataJSON: JSONObject): Bundle {
        // Each top-level key becomes a String entry, and nested objects or numbers are stored as
        // their string form from getString.
        val bundle = Bundle()
        val keys =  dataJSON.keys()
        while (keys.hasNext()) {
            try {
                val key = keys.next()
                bundle.putString(key, dataJSON.getString(key))
            } catch (e: JSONException) {
                // A key whose read throws is logged and skipped, and the loop continues with the
                // remaining keys.
                e.printStackTrace()
            }
        }
        return bundle
    }

    private fun processUserChangedNotification(remoteMessage: RemoteMessage) {
        val data = remoteMessage.data
        // The user is built straight from the raw message map rather than from a "data" JSON
        // string, and a null result means no sync.
        val user = UserUtils.getUserFromMap(data)

        user?.let{
            UserSyncDataProvider.syncUser(it)
        }
    }

    private fun processUnlockedItems(remoteMessage: RemoteMessage) {
        val data = remoteMessage.data
        // The items are read from the raw message map and saved directly, and no bus event is
        // posted for unlocks.
        val unlockItems = UnlockUtils.getItemsFromMap(data)

        UnlockUtils.saveUnlockedItems(unlockItems)
    }
}
