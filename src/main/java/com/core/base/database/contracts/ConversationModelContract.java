/*
 * Defines the conversations table, with name, group flag, photo locations, status, owner and
 * stranger flag on top of the synced base columns. It also holds the create, drop, projection and
 * upgrade statements.
 */
package com.core.base.database.contracts;

import com.core.base.database.SyncDataBaseModel;

public class ConversationModelContract extends SyncDataBaseModel {

    public static final String TABLE_NAME = "conversations";

    public static final String COLUMN_NAME = "name";
    public static final String COLUMN_IS_GROUP = "is_group";
    public static final String COLUMN_REMOTE_PHOTO_URL = "remote_photo_url";
    public static final String COLUMN_LOCAL_PHOTO_URL = "local_photo_url";
    public static final String COLUMN_STATUS = "status";
    public static final String COLUMN_OWNER_ID = "owner_id";
    public static final String COLUMN_STRANGER = "stranger";

    /**
     * Uses the literal table name, which must stay equal to TABLE_NAME. Fresh tables get status,
     * owner_id and stranger with no defaults.
     */
    public static final String SQL_CREATE_TABLE =
            "CREATE TABLE conversations ( " +

                    _ID + " INTEGER PRIMARY KEY, " +
                    _SERVER_ID + " INTEGER, " +
                    _SYNC_TOKEN + " TEXT, " +
                    _NEED_SYNC + " INTEGER, " +


                    COLUMN_NAME + " TEXT, " +
                    COLUMN_IS_GROUP + " INTEGER, " +
                    COLUMN_REMOTE_PHOTO_URL + " TEXT, " +
                    COLUMN_LOCAL_PHOTO_URL + " TEXT, " +
                    COLUMN_STATUS + " INTEGER, " +
                    COLUMN_OWNER_ID + " INTEGER, " +
                    COLUMN_STRANGER + " INTEGER, " +

                    _CREATED_AT + " NUMERIC, " +
                    _UPDATED_AT + " NUMERIC" +
                    ");";

    public static final String SQL_DELETE_TABLE =
            "DROP TABLE IF EXISTS " + TABLE_NAME;

    public static final String[] PROJECTION = {

            _ID,
            _SERVER_ID,
            _SYNC_TOKEN,
            _NEED_SYNC,


            COLUMN_NAME,
            COLUMN_IS_GROUP,
            COLUMN_REMOTE_PHOTO_URL,
            COLUMN_LOCAL_PHOTO_URL,
            COLUMN_STATUS,
            COLUMN_OWNER_ID,
            COLUMN_STRANGER,

            _CREATED_AT,
            _UPDATED_AT
    };

    /**
     * Adds three columns to older tables with defaults so that existing rows get values: status 1,
     * owner_id -1 and stranger 0. Each entry must stay aligned with its version below.
     */
    public static final String[] SQL_UPGRADE_TABLE = {
            "ALTER TABLE " + TABLE_NAME + " ADD COLUMN "
                    + COLUMN_STATUS
                    + " INTEGER DEFAULT 1",
            "ALTER TABLE " + TABLE_NAME + " ADD COLUMN "
                    + COLUMN_OWNER_ID + " INTEGER DEFAULT -1",
            "ALTER TABLE " + TABLE_NAME + " ADD COLUMN "
                    + COLUMN_STRANGER + " INTEGER DEFAULT 0"
    };

    /**
     * Pairs by position with SQL_UPGRADE_TABLE: version 2 adds status, 3 adds owner_id and 4 adds
     * stranger.
     */
    public static final int[] SQL_UPGRADE_TABLE_VERSIONS = {
            2,
            3,
            4
    };

}
