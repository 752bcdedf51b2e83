/*
 * Reads, upserts and deletes audio message status rows through the inherited mLocalDataProvider.
 * Each query is a list of DataBaseElementsHelper.WhereClause equality conditions. A status is
 * identified by its local id when that is not -1, and otherwise by its server id; -1 in either
 * field means unset. Lookups take the first matching row and give null when nothing matches or
 * mLocalDataProvider is null. The upsert is synchronized so that its read-then-write pair cannot
 * interleave with another upsert on the shared instance.
 */
package com.core.base.providers.local

import com.core.base.database.models.AudioMessage
import com.core.base.database.models.AudioMessageStatus
import com.core.base.utils.DataBaseElementsHelper

class AudioMessageStatusDataProvider private constructor() : BaseDataProvider<AudioMessageStatus>() {

    companion object {
        const val TAG = "audio_message_status_data_provider"

        /**
         * Eagerly created shared instance; the constructor is private, so this and getInstance are
         * the only ways to obtain it.
         */
        @JvmField
        val instance = AudioMessageStatusDataProvider()
        @JvmStatic fun getInstance() = instance
    }

    /**
     * Matches on the _id column only and returns the first row found, or null when
     * mLocalDataProvider is null or no row matches.
     */
    fun getStatusByLocalId(id: Long) : AudioMessageStatus? {
        var status : AudioMessageStatus? = null
        if (mLocalDataProvider != null) {
            val whereClauses : ArrayList<DataBaseElementsHelper.WhereClause> = ArrayList()
            whereClauses.add(DataBaseElementsHelper.WhereClause("_id", id.toString(), "="))
            val statuses = mLocalDataProvider.getWithConditions(whereClauses, null)
            if (statuses != null && statuses.size > 0) {
                status = statuses[0]
            }
        }
        return status
    }

    @Synchronized
    fun insertOrUpdateAudioMessageStatus(audioMessageStatus: AudioMessageStatus) : Long {
        if (mLocalDataProvider != null) {
            val whereClauses: ArrayList<DataBaseElementsHelper.WhereClause> = ArrayList()
            var isServerId = false
            // The local id takes precedence, so a status with both ids set is matched by _id
            // alone.
            if (audioMessageStatus.id != -1L) {
                // Local ID
                whereClauses.add(DataBaseElementsHelper.WhereClause("_id", audioMessageStatus.id.toString(), "="))
            } else if (audioMessageStatus.serverId != -1L) {
                // Server ID
                whereClauses.add(DataBaseElementsHelper.WhereClause("_server_id", audioMessageStatus.serverId.toString(), "="))
                isServerId = true
            }
            var existingStatus : AudioMessageStatus? = null
            if (!whereClauses.isEmpty()) {
                val audioMessagesStatuses = mLocalDataProvider.getWithConditions(whereClauses, null)
                // A match by local id or by server id is updated in place.
                if (audioMessagesStatuses != null && !audioMessagesStatuses.isEmpty()) {
                    existingStatus = audioMessagesStatuses[0]
                }
            }
            // When nothing matches, or no id was usable so no query ran, the row is inserted and
            // the id returned by insert is written back onto the argument.
            if (existingStatus == null) {
                    audioMessageStatus.id = mLocalDataProvider.insert(audioMessageStatus)
                    return audioMessageStatus.id
            } else {
                    // Copies the stored local id onto the argument, so a status found by server id
                    // also comes back carrying its local id.
                    audioMessageStatus.id = existingStatus.id
                    // The single selection argument matches the clause chosen above: the server id
                    // when matched by _server_id, otherwise the local id.
                    mLocalDataProvider.update(audioMessageStatus, DataBaseElementsHelper.generateWhereClauses(whereClauses), arrayOf(if (isServerId) audioMessageStatus.serverId.toString() else audioMessageStatus.id.toString()))
                    return audioMessageStatus.id
            }
        }
        // Reached only when mLocalDataProvider is null, and uses the same -1 that marks an unset
        // id.
        return -1L
    }

    /**
     * Example: messageIdType "local" with messageId 42 matches user_server_id = userId and
     * message_local_id = 42. Any type string other than "local" falls back to message_server_id.
     */
    fun getStatus(userId: Long, messageId: Long, messageIdType: String): AudioMessageStatus? {
        val whereClauses = ArrayList<DataBaseElementsHelper.WhereClause>()
        whereClauses.add(DataBaseElementsHelper.WhereClause("user_server_id", userId.toString(), "="))
        val idWhereClause = when (messageIdType) {
            "local" -> "message_local_id"
            "server" -> "message_server_id"
            else -> "message_server_id"
        }
        whereClauses.add(DataBaseElementsHelper.WhereClause(idWhereClause, messageId.toString(), "="))
        val audioMessagesStatuses : ArrayList<AudioMessageStatus>? = mLocalDataProvider?.getWithConditions(whereClauses, null)
        if (audioMessagesStatuses != null
                && !audioMessagesStatuses.isEmpty()) {
            return audioMessagesStatuses[0]
        }
        return null
    }

    /**
     * Uses message_local_id when the message has a local id, otherwise message_server_id, and
     * returns every matching row, or null when mLocalDataProvider is null.
     */
    fun getMessageStatuses(audioMessage: AudioMessage): ArrayList<AudioMessageStatus>? {
        val whereClauses = ArrayList<DataBaseElementsHelper.WhereClause>()
        val whereClause : DataBaseElementsHelper.WhereClause
        whereClause = if (audioMessage.id != -1L) {
            DataBaseElementsHelper.WhereClause("message_local_id", audioMessage.id.toString(), "=")
        } else {
            DataBaseElementsHelper.WhereClause("message_server_id", audioMessage.serverId.toString(), "=")
        }
        whereClauses.add(whereClause)
        return mLocalDataProvider?.getWithConditions(whereClauses, null)
    }

    fun deleteAudioMessageStatus(audioMessageStatus: AudioMessageStatus): Boolean {
        if (mLocalDataProvider != null) {
            val whereClauses = ArrayList<DataBaseElementsHelper.WhereClause>()
            var isServerId = false
            val whereClause: DataBaseElementsHelper.WhereClause
            // As in the upsert, a status with neither id set matches no stored row, so nothing is
            // deleted.
            if (audioMessageStatus.id != -1L) {
                // Local ID
                whereClause = DataBaseElementsHelper.WhereClause("_id", audioMessageStatus.id.toString(), "=")
            } else if (audioMessageStatus.serverId != -1L) {
                // Server ID
                whereClause = DataBaseElementsHelper.WhereClause("_server_id", audioMessageStatus.serverId.toString(), "=")
                isServerId = true
            } else {
                return false
            }
            whereClauses.add(whereClause)
            // Returns true once the delete is issued; the result of delete is not examined.
            mLocalDataProvider.delete(DataBaseElementsHelper.generateWhereClauses(whereClauses), arrayOf(if (isServerId) audioMessageStatus.serverId.toString() else audioMessageStatus.id.toString()))
            return true
        }
        return false
    }
}
