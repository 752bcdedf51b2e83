/*
 * Turns a pushed message map into an AudioMessage and stores per-member message statuses,
 * uploading the logged-in user's own status changes and posting bus events.
 * saveStatusMessageForMember is the shared step: it finds a stored status row by the message's
 * server or local id, fills in the missing fields, writes the row and returns its id. The other
 * save methods call it for each status. The ones that pass needSync true then reload the row by
 * that id and call the sync provider only if the stored row still needs sync.
 */
package com.core.base.utils

import com.core.base.bus.BusProvider
import com.core.base.bus.Event
import com.core.base.database.models.AudioMessage
import com.core.base.database.models.AudioMessageStatus
import com.core.base.parsers.AudioMessagesParser
import com.core.base.providers.local.AudioMessageStatusDataProvider
import com.core.base.providers.remote.AudioMessageStatusSyncDataProvider
import com.core.base.utils.auth.UserAuth
import org.json.JSONException
import org.json.JSONObject

object AudioMessageUtils{

    /**
     * Returns null only for a null map. On bad or missing JSON it returns the message as filled so
     * far, with the fields after the failing key left at their defaults.
     */
    fun getAudioMessageFromMap(newMessageMap: Map<String, String>?): AudioMessage? {
        val audioMessage = AudioMessage()

        if(newMessageMap == null) return null

        try {
            // A missing "data" key (read as empty text) or bad JSON raises JSONException, which
            // is caught below.
            val data = newMessageMap["data"] ?: ""
            val messageJson = JSONObject(data)

            // The get* keys are required and throw when absent; the opt* keys fall back to the
            // defaults given.
            audioMessage.serverId = messageJson.getLong("message_id")
            audioMessage.userServerId = messageJson.getLong("owner_id")
            audioMessage.recordRemoteUrl = messageJson.optString("url", "")
            audioMessage.conversationServerId = messageJson.getLong("conversation_id")
            audioMessage.messageToken = messageJson.getString("message_token")
            audioMessage.duration = messageJson.optLong("duration", 0)
            audioMessage.syncToken = messageJson.optString("sync_token")
            audioMessage.type = messageJson.optInt("msg_type", 0)
            audioMessage.text = messageJson.optString("message_text", "")

            val statusesArrayJson = messageJson.optJSONArray("statuses")
            audioMessage.statuses = AudioMessagesParser.getInstance().parseStatuses(audioMessage.serverId, statusesArrayJson)

            audioMessage.createdAt = Utils.getTimestamp(messageJson.getString("created_at"))
            // The update time starts equal to the creation time, and needSync false keeps the
            // message from being queued for upload.
            audioMessage.setUpdateAt(audioMessage.createdAt)

            audioMessage.setNeedSync(false)

            audioMessage.generateLocalFileName()
        } catch (e: JSONException) {
            e.printStackTrace()
        }

        return audioMessage
    }

    /**
     * Writes every listed status with the same needSync flag and ignores the row ids returned.
     */
    fun saveStatuses(audioMessage: AudioMessage, needSync: Boolean){
        for(status in audioMessage.statuses){
            saveStatusMessageForMember(audioMessage, status.userServerId, status.status, needSync)
        }
    }

    fun saveStatusMessageForMember(audioMessage: AudioMessage, userServerId: Long, status: AudioMessageStatus.Status, needSync: Boolean): Long{
        val listedStatus = audioMessage.getStatusByUserServerId(userServerId)

        // The in-memory status for this user, if there is one, gets the message ids copied onto it
        // and later lends its server id to the stored row.
        listedStatus?.messageServerId = audioMessage.serverId
        listedStatus?.messageLocalId = audioMessage.id

        // The lookup goes by server id only when the message has a server id but no local id:
        // serverId 42 with id -1 queries 42 as "server". Every other case queries the local id as
        // "local".
        var messageStatus: AudioMessageStatus?

        if(audioMessage.serverId != -1L && audioMessage.id == -1L) {
            messageStatus = AudioMessageStatusDataProvider.getInstance().getStatus(userServerId, audioMessage.serverId, "server")
        }
        else{
            messageStatus = AudioMessageStatusDataProvider.getInstance().getStatus(userServerId, audioMessage.id, "local")
        }

        // With no stored row, a new status is created and filled in below.
        if(messageStatus ==  null) messageStatus = AudioMessageStatus()

        messageStatus.setNeedSync(needSync)
        if(listedStatus != null)
            messageStatus.serverId = listedStatus.serverId
        messageStatus.status = status

        // Ids and user are filled in only where they are still -1, so stored values are kept.
        // Status and needSync are always overwritten.
        if(messageStatus.messageServerId == -1L)
            messageStatus.messageServerId = audioMessage.serverId

        if(messageStatus.messageLocalId == -1L)
            messageStatus.messageLocalId = audioMessage.id

        if(messageStatus.userServerId == -1L)
            messageStatus.userServerId = userServerId

        // The provider's result is returned, and callers use it as the local status id.
        return AudioMessageStatusDataProvider.getInstance().insertOrUpdateAudioMessageStatus(messageStatus)
    }

    fun saveStatusForPlayMessage(message: AudioMessage){
        val myStatus = AudioMessageStatusDataProvider.getInstance().getStatus(UserAuth.getInstance().loggedUser.userServerId, message.id, "local")

        // Runs only when the user's stored status is absent or below READ and someone else sent
        // the message. Playing an already-read message therefore writes nothing and posts no
        // event.
        if(myStatus == null || myStatus.status.code < AudioMessageStatus.Status.READ.code) {
            if (message.userServerId != UserAuth.getInstance().loggedUser.userServerId) {
                val myMessageStatusId = saveStatusMessageForMember(message, UserAuth.getInstance().loggedUser.userServerId, AudioMessageStatus.Status.READ, true)

                // The row is read back, and READ is uploaded only if the stored row still needs
                // sync.
                val updatedStatus = AudioMessageStatusDataProvider.getInstance().getStatusByLocalId(myMessageStatusId)
                if (updatedStatus != null && updatedStatus.needSync()) {
                    AudioMessageStatusSyncDataProvider.getInstance().saveMessageStatus(message, AudioMessageStatus.Status.READ, myMessageStatusId)
                }

                // The event's values map is shared, so it is cleared before the id is put in and
                // the event posted.
                Event.MESSAGE_UPDATED.values.clear()
                Event.MESSAGE_UPDATED.values["id"] = message.id
                BusProvider.getBus().post(Event.MESSAGE_UPDATED)
            }
        }
    }

    /**
     * The logged-in user's own entry becomes RECEIVED and is marked for sync. Other members'
     * statuses are stored as given, without sync.
     */
    fun saveStatusesForReceivedMessages(newMessage: AudioMessage){
        for (status in newMessage.statuses) {
            if (status.userServerId == UserAuth.getInstance().loggedUser.userServerId) {
                val myStatusId = saveStatusMessageForMember(newMessage, status.userServerId, AudioMessageStatus.Status.RECEIVED, true)
                val updatedStatus = AudioMessageStatusDataProvider.getInstance().getStatusByLocalId(myStatusId)
                if (updatedStatus != null && updatedStatus.needSync()) {
                    AudioMessageStatusSyncDataProvider.getInstance().saveMessageStatus(newMessage, AudioMessageStatus.Status.RECEIVED, myStatusId)
                }
            } else {
                saveStatusMessageForMember(newMessage, status.userServerId, status.status, false)
            }
        }
    }

    /**
     * Raises the user's own status on each message from another user, then posts one
     * CONVERSATION_UPDATED for each affected conversation.
     */
    fun saveStatusesForViewedMessages(audioMessages: ArrayList<AudioMessage>){

        // Serves as a set of conversation server ids, so a conversation with many updated messages
        // gets a single event.
        val affectedConversations = HashMap<Long, Boolean>()

        for(message in audioMessages) {
            if (message.userServerId != UserAuth.getInstance().loggedUser.userServerId) {
                for (status in message.statuses) {
                    if (status.userServerId == UserAuth.getInstance().loggedUser.userServerId) {
                        // Only statuses whose code is at or below RECEIVED's are raised, so later
                        // statuses are left as they are.
                        if (status.status.code <= AudioMessageStatus.Status.RECEIVED.code) {
                            // messages of type 1 are marked as read instead of viewed
                            val statusCode = if(message.type == AudioMessage.EMOJI_MESSAGE) AudioMessageStatus.Status.READ else AudioMessageStatus.Status.VIEWED
                            val myStatusId = saveStatusMessageForMember(message, status.userServerId, statusCode, true)
                            val updatedStatus = AudioMessageStatusDataProvider.getInstance().getStatusByLocalId(myStatusId)
                            if (updatedStatus != null && updatedStatus.needSync()) {
                                AudioMessageStatusSyncDataProvider.getInstance().saveMessageStatus(message, statusCode, myStatusId)
                            }
                            affectedConversations[message.conversationServerId] = true
                        }
                    }
                }
            }
        }

        // Clearing before each put keeps the previous server id from riding along on the next
        // post.
        for(serverId in affectedConversations.keys){
            Event.CONVERSATION_UPDATED.values.clear()
            Event.CONVERSATION_UPDATED.values["server_id"] = serverId
            BusProvider.getBus().post(Event.CONVERSATION_UPDATED)
        }
    }
}
