/*
 * Defines the audio_messages table schema as constants: column names, the create and drop
 * statements, the full column list in creation order, and the column additions that bring older
 * databases up to the current layout. Nothing runs here; the code that uses these constants
 * decides when each statement is executed.
 */
package com.core.base.database.contracts;

import com.core.base.database.SyncDataBaseModel;

public class AudioMessageModelContract extends SyncDataBaseModel {

    public static final String TABLE_NAME = "audio_messages";


    public static final String COLUMN_CONVERSATION_ID = "conversation_id";
    public static final String COLUMN_CONVERSATION_SERVER_ID = "conversation_server_id";
    public static final String COLUMN_LOCAL_FILE = "local_file";
    public static final String COLUMN_REMOTE_URL = "remote_url";
    public static final String COLUMN_USER_SERVER_ID = "user_server_id";
    public static final String COLUMN_DURATION = "duration";
    public static final String COLUMN_MESSAGE_TOKEN = "message_token";
    public static final String COLUMN_MESSAGE_TYPE = "msg_type";
    public static final String COLUMN_MESSAGE_TEXT = "message_text";
    public static final String COLUMN_EFFECT_TYPE = "effect_type";



    /**
     * The table name is written literally here, so it must stay equal to TABLE_NAME. A freshly
     * created table already has msg_type, message_text and effect_type with no defaults. Tables
     * upgraded in place get them with defaults 0, '' and 0.
     */
    public static final String SQL_CREATE_TABLE =
            "CREATE TABLE audio_messages ( " +

                    _ID + " INTEGER PRIMARY KEY, " +
                    _SERVER_ID + " INTEGER, " +
                    _SYNC_TOKEN + " TEXT, " +
                    _NEED_SYNC + " INTEGER, " +


                    COLUMN_CONVERSATION_ID + " INTEGER, " +
                    COLUMN_CONVERSATION_SERVER_ID + " INTEGER, " +
                    COLUMN_LOCAL_FILE + " TEXT, " +
                    COLUMN_REMOTE_URL + " TEXT, " +
                    COLUMN_USER_SERVER_ID + " INTEGER, " +
                    COLUMN_DURATION + " INTEGER, " +
                    COLUMN_MESSAGE_TOKEN + " TEXT, " +
                    COLUMN_MESSAGE_TYPE + " INTEGER, " +
                    COLUMN_MESSAGE_TEXT + " TEXT, " +
                    COLUMN_EFFECT_TYPE + " INTEGER, " +


                    _CREATED_AT + " NUMERIC, " +
                    _UPDATED_AT + " NUMERIC" +
                    ");";

    public static final String SQL_DELETE_TABLE =
            "DROP TABLE IF EXISTS " + TABLE_NAME;

    /**
     * Lists every created column in the same order as SQL_CREATE_TABLE, so a new column needs
     * adding in both places.
     */
    public static final String[] PROJECTION = {

            _ID,
            _SERVER_ID,
            _SYNC_TOKEN,
            _NEED_SYNC,


            COLUMN_CONVERSATION_ID,
            COLUMN_CONVERSATION_SERVER_ID,
            COLUMN_LOCAL_FILE,
            COLUMN_REMOTE_URL,
            COLUMN_USER_SERVER_ID,
            COLUMN_DURATION,
            COLUMN_MESSAGE_TOKEN,
            COLUMN_MESSAGE_TYPE,
            COLUMN_MESSAGE_TEXT,
            COLUMN_EFFECT_TYPE,


            _CREATED_AT,
            _UPDATED_AT
    };


    public static final String[] SQL_UPGRADE_TABLE = {
            "ALTER TABLE " + TABLE_NAME + " ADD COLUMN msg_type INTEGER DEFAULT 0",
            "ALTER TABLE " + TABLE_NAME + " ADD COLUMN message_text TEXT DEFAULT ''",
            "ALTER TABLE " + TABLE_NAME + " ADD COLUMN effect_type INTEGER DEFAULT 0"
    };

    /**
     * Lines up by position with SQL_UPGRADE_TABLE: 5 pairs with msg_type, 6 with message_text and
     * 7 with effect_type. Both arrays must keep the same length and order.
     */
    public static final int[] SQL_UPGRADE_TABLE_VERSIONS = {
            5,
            6,
            7
    };
}
