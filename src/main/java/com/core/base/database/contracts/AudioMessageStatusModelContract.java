/*
 * Defines the audio_messages_status table, which holds a message status value next to the
 * message's server id, its local id and a user server id. The table sits on the synced base
 * columns.
 */
package com.core.base.database.contracts;

import com.core.base.database.SyncDataBaseModel;

public class AudioMessageStatusModelContract extends SyncDataBaseModel {

    public static final String TABLE_NAME = "audio_messages_status";


    public static final String COLUMN_MESSAGE_SERVER_ID = "message_server_id";
    public static final String COLUMN_MESSAGE_LOCAL_ID = "message_local_id";
    public static final String COLUMN_USER_SERVER_ID = "user_server_id";
    public static final String COLUMN_MESSAGE_STATUS = "message_status";

    /**
     * It creates no _SYNC_TOKEN column even though the constant is inherited, so that name must
     * not be used against this table. The table name is written literally and must match
     * TABLE_NAME.
     */
    public static final String SQL_CREATE_TABLE =
            "CREATE TABLE audio_messages_status ( " +

                    _ID + " INTEGER PRIMARY KEY, " +
                    _SERVER_ID + " INTEGER, " +
                    _NEED_SYNC + " INTEGER, " +


                    COLUMN_MESSAGE_SERVER_ID + " INTEGER, " +
                    COLUMN_MESSAGE_LOCAL_ID + " INTEGER, " +
                    COLUMN_USER_SERVER_ID + " INTEGER, " +
                    COLUMN_MESSAGE_STATUS + " INTEGER, " +

                    _CREATED_AT + " NUMERIC, " +
                    _UPDATED_AT + " NUMERIC" +
                    ");";

    public static final String SQL_DELETE_TABLE =
            "DROP TABLE IF EXISTS " + TABLE_NAME;

    public static final String[] PROJECTION = {

            _ID,
            _SERVER_ID,
            _NEED_SYNC,

            COLUMN_MESSAGE_SERVER_ID,
            COLUMN_MESSAGE_LOCAL_ID,
            COLUMN_USER_SERVER_ID,
            COLUMN_MESSAGE_STATUS,


            _CREATED_AT,
            _UPDATED_AT
    };


    /**
     * Both upgrade arrays are empty, so there are no in-place column additions for this table.
     */
    public static final String[] SQL_UPGRADE_TABLE = {};

    public static final int[] SQL_UPGRADE_TABLE_VERSIONS = {};
}
