/*
 * Holds one audio message: its recorded chunks, file and conversation identifiers, duration,
 * per-user statuses and display strings. Recorded chunks build up in record, which
 * getFullRecordByteArray joins into one array and which also sets the upper bound of
 * trackCurrentPoint. setOrUpdateStatusByUserServerId keeps one status per userServerId, and
 * getStatusByUserServerId reads it back. Setting createdAt also refreshes prettyCreatedAt, and
 * CreatedAtComparator orders messages by that timestamp.
 */
package com.core.base.database.models

import com.core.base.models.SyncBaseModel
import com.core.base.utils.Utils
import com.core.base.utils.filters.FilterTypes

class AudioMessage : SyncBaseModel() {

    /**
     * Assigning appends the given chunks to the current list instead of replacing it.
     */
    var record: ArrayList<ByteArray> = ArrayList()
        set(value) {
            record.addAll(value)
        }

    var type = AUDIO_MESSAGE

    var recordLocalFileName = ""
    var recordRemoteUrl = ""
    var userServerId = 0L
    var conversationLocalId = 0L
    var conversationServerId = 0L
    var duration = 0L
    var messageToken = ""
    var user: User? = null
    var trackCurrentPoint = 0
        set(value) {
            field = value
            // Clamps at the chunk count: with 5 chunks, setting 7 stores 5.
            if (field >= record.size) field = record.size
        }
    var statuses = ArrayList<AudioMessageStatus>()
    var text = ""
    var prettyCreatedAt = ""
    var effectType = FilterTypes.NO_FILTER



    /**
     * Updates only the status value of the first entry with the same userServerId, so the list
     * keeps one entry per user; with no match the status is appended.
     */
    fun setOrUpdateStatusByUserServerId(status: AudioMessageStatus) {
        statuses.forEach {
            if (it.userServerId == status.userServerId) {
                it.status = status.status
                return
            }
        }
        statuses.add(status)
    }

    fun getStatusByUserServerId(userServerId: Long): AudioMessageStatus? {
        statuses.forEach {
            if (it.userServerId == userServerId) {
                return it
            }
        }
        return null
    }

    /**
     * Treats duration as milliseconds truncated to whole seconds: 75500 gives 75 s, shown as
     * "01:15".
     */
    fun getDurationInMinutes():String{
        val duration = (duration/1000).toInt()
        val minutes = duration/60
        val seconds = duration%60

        var minutesStr = "$minutes"
        if (minutes/10 == 0) minutesStr = "0$minutes"

        var secondsStr = "$seconds"
        if (seconds/10 == 0) secondsStr = "0$seconds"

        return "$minutesStr:$secondsStr"

    }

    /**
     * Sizes the result as the first chunk's size times the chunk count, so it expects equally
     * sized chunks and throws on an empty record.
     */
    fun getFullRecordByteArray(): ByteArray {
        var count = 0
        val fullRecord = ByteArray(record[0].size * record.size)

        val m = record.size
        for (i in 0 until m) {

            val chunk = record[i]
            val n = chunk.size
            for (j in 0 until n) {
                fullRecord[count] = chunk[j]
                count++
            }

        }

        return fullRecord
    }

    fun generateLocalFileName(){
        // Reads messageToken, so call it after the token is set.
        recordLocalFileName = "$messageToken.vmaf"
    }

    fun getSubDir() = "conv$conversationLocalId"

    override fun setCreatedAt(createdAt: Long) {
        super.setCreatedAt(createdAt)
        // Keeps prettyCreatedAt in step with each createdAt update.
        prettyCreatedAt = Utils.getPrettyDateFromTimestamp(createdAt)
    }

    /**
     * Orders by createdAt ascending, oldest first.
     */
    object CreatedAtComparator: Comparator<AudioMessage> {
        override fun compare(first: AudioMessage, second: AudioMessage): Int {
            return when {
                (first.createdAt > second.createdAt) -> 1
                (first.createdAt < second.createdAt) -> -1
                else -> 0
            }
        }

    }

    /** Marks an int that holds a filter code (0 none, 1 chipmunk, 2 death, 3 robot, 4 cave). */
    @Retention(AnnotationRetention.SOURCE)
    annotation class Filters

    companion object {
        const val MAX_DURATION = 10000L
        const val AUDIO_MESSAGE = 0
        const val EMOJI_MESSAGE = 1
        const val AUDIO_EMOJI_MESSAGE = 2

        const val TAG_USER_ID = "user_id"
        const val TAG_OWNER_ID = "owner_id"
        const val TAG_CONVERSATION_ID = "conversation_id"
        const val TAG_URL = "url"
        const val TAG_FILE_NAME = "file_name"
        const val TAG_DURATION = "duration"
        const val TAG_MESSAGE_TYPE = "msg_type"
        const val TAG_MESSAGE_ID = "message_id"
        const val TAG_MESSAGE_TOKEN = "message_token"
        const val TAG_STATUSES = "statuses"
        const val TAG_MESSAGE_TEXT = "message_text"
        const val TAG_EFFECT_TYPE = "effect_type"
    }

}
