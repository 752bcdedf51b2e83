/*
 * Maps AudioMessageStatus objects to and from the SQLite table audio_messages_status for the
 * generic TableBaseDbHelper. It supplies the table name, projection, create statement and upgrade
 * queries. It turns a cursor row into a model and a model into ContentValues for inserts and
 * updates. The private constructor leaves the provider object as the only source of an instance.
 */
package com.renroria.data.audio_message_status

import android.content.ContentValues
import android.database.Cursor

import com.core.base.database.contracts.AudioMessageStatusModelContract
import com.core.base.database.models.AudioMessageStatus
import com.core.base.utils.Utils
import com.renroria.data.db.TableBaseDbHelper

class AudioMessageStatusDbHelper private constructor() : TableBaseDbHelper<AudioMessageStatus>() {

    /**
     * Holds the single helper instance, created when this object is first accessed.
     */
    object AudioMessageStatusDbHelperProvider {
        val audioMessageStatusDbInstance = AudioMessageStatusDbHelper()
    }

    override fun getTableName(): String {
        return "audio_messages_status"
    }

    override fun getTableProjection(): Array<out String?> {
        return AudioMessageStatusModelContract.PROJECTION
    }

    override fun getUpgradeTableVersions(): IntArray {
        return AudioMessageStatusModelContract.SQL_UPGRADE_TABLE_VERSIONS
    }

    override fun getUpgradeTableQueries(): Array<out String> {
        return AudioMessageStatusModelContract.SQL_UPGRADE_TABLE
    }

    override fun getCreateTableQuery(): String {
        // These column names are the ones read in getItemFromCursor and written by the two
        // content-value setters. _need_sync is stored as an INTEGER 1 or 0, and the timestamps are
        // stored as NUMERIC.
        return "CREATE TABLE audio_messages_status ( _id INTEGER PRIMARY KEY, _server_id INTEGER, _need_sync INTEGER, message_server_id INTEGER, message_local_id INTEGER, user_server_id INTEGER, message_status INTEGER, _created_at NUMERIC, _updated_at NUMERIC);"
    }

    /**
     * Reads only the row the cursor currently points at, and returns null when there is no cursor.
     */
    override fun getItemFromCursor(cursor: Cursor?): AudioMessageStatus? {

        if (cursor == null) {
            return null
        }

        val audioMessageStatus = AudioMessageStatus()

        // The cursor must contain every projection column that the when below handles; any
        // projection column the when does not list is skipped.
        for (column in AudioMessageStatusModelContract.PROJECTION) {
            val colIndex = cursor.getColumnIndex(column)

            // _need_sync becomes true only for a stored 1. message_status is read as the int code
            // that the setters write from status.code.
            when (column) {
                "_id" -> audioMessageStatus.id = cursor.getLong(colIndex)
                "_server_id" -> audioMessageStatus.serverId = cursor.getLong(colIndex)
                "_need_sync" -> audioMessageStatus.setNeedSync(cursor.getInt(colIndex) == 1)
                "_created_at" -> audioMessageStatus.setCreatedAt(cursor.getLong(colIndex))
                "_updated_at" -> audioMessageStatus.setUpdateAt(cursor.getLong(colIndex))
                "message_server_id" -> audioMessageStatus.messageServerId = cursor.getLong(colIndex)
                "message_local_id" -> audioMessageStatus.messageLocalId = cursor.getLong(colIndex)
                "user_server_id" -> audioMessageStatus.userServerId = cursor.getLong(colIndex)
                "message_status" -> audioMessageStatus.setStatus(cursor.getInt(colIndex))
            }
        }
        return audioMessageStatus
    }

    /**
     * If contentValues is null, every put is a no-op. If item is null, the id and status columns
     * get null and _need_sync gets 0.
     */
    override fun setContentValuesForInsertion(contentValues: ContentValues?, item: AudioMessageStatus?) {


        // _id is never put, so on insert SQLite assigns the INTEGER PRIMARY KEY itself.
        contentValues?.put("_server_id", item?.serverId)
        contentValues?.put("message_local_id", item?.messageLocalId)
        contentValues?.put("message_server_id", item?.messageServerId)
        contentValues?.put("user_server_id", item?.userServerId)
        contentValues?.put("message_status", item?.status?.code)
        contentValues?.put("_need_sync", if (item != null && item.needSync()) 1 else 0)


        var createdAt = item?.createdAt
        var updatedAt = item?.createdAt

        // The current time is taken once, so when both timestamps fall back they get the same
        // value.
        val currentTime = Utils.getCurrentTimeAndDateStringWithUTC()

        // A value of 0 counts as unset and is replaced by the current UTC timestamp, so createdAt
        // 0 becomes Utils.getTimestamp(currentTime). A null value from a null item is not equal to
        // 0L and is stored as null.
        if (createdAt == 0L) {
            createdAt = Utils.getTimestamp(currentTime)
        }
        if (updatedAt == 0L) {
            updatedAt = Utils.getTimestamp(currentTime)
        }

        contentValues?.put("_created_at", createdAt)
        contentValues?.put("_updated_at", updatedAt)

    }

    /**
     * Writes the same columns as insertion, and still leaves out _id.
     */
    override fun setContentValuesForUpdate(contentValues: ContentValues?, item: AudioMessageStatus?) {

        contentValues?.put("_server_id", item?.serverId)
        contentValues?.put("message_local_id", item?.messageLocalId)
        contentValues?.put("message_server_id", item?.messageServerId)
        contentValues?.put("user_server_id", item?.userServerId)
        contentValues?.put("message_status", item?.status?.code)
        contentValues?.put("_need_sync", if (item != null && item.needSync()) 1 else 0)


        var createdAt = item?.createdAt
        var updatedAt = item?.updatedAt

        val currentTime = Utils.getCurrentTimeAndDateStringWithUTC()

        // The same zero-means-now rule as insertion applies to both timestamps.
        if (createdAt == 0L) {
            createdAt = Utils.getTimestamp(currentTime)
        }
        if (updatedAt == 0L) {
            updatedAt = Utils.getTimestamp(currentTime)
        }

        contentValues?.put("_created_at", createdAt)
        contentValues?.put("_updated_at", updatedAt)

    }


}
