/*
 * Defines the users table, with display name, username, phone, photo locations and friend status
 * on top of the synced base columns. It also holds the create, drop, projection and upgrade
 * statements.
 */
package com.core.base.database.contracts;

import com.core.base.database.SyncDataBaseModel;

public class UserModelContract extends SyncDataBaseModel {

    public static final String TABLE_NAME = "users";

    public static final String COLUMN_NAME = "name";
    public static final String COLUMN_REMOTE_PHOTO_URL = "remote_photo_url";
    public static final String COLUMN_LOCAL_PHOTO_URl = "local_photo_url";
    public static final String COLUMN_FRIEND_STATUS = "friend_status";
    public static final String COLUMN_USERNAME = "username";
    public static final String COLUMN_PHONE = "phone";

    /**
     * Fresh tables get username and phone directly. The table name is literal and must match
     * TABLE_NAME.
     */
    public static final String SQL_CREATE_TABLE =
            "CREATE TABLE users ( " +

                    _ID + " INTEGER PRIMARY KEY, " +
                    _SERVER_ID + " INTEGER, " +
                    _SYNC_TOKEN + " TEXT, " +
                    _NEED_SYNC + " INTEGER, " +


                    COLUMN_NAME + " TEXT, " +
                    COLUMN_REMOTE_PHOTO_URL + " TEXT, " +
                    COLUMN_LOCAL_PHOTO_URl + " TEXT, " +
                    COLUMN_FRIEND_STATUS + " INTEGER, " +

                    COLUMN_USERNAME + " TEXT, " +
                    COLUMN_PHONE + " TEXT, " +
                    _CREATED_AT + " NUMERIC, " +
                    _UPDATED_AT + " NUMERIC" +
                    ");";

    public static final String SQL_DELETE_TABLE =
            "DROP TABLE IF EXISTS " + TABLE_NAME;

    /**
     * Read this list directly to see which columns a query returns. It is not derived from
     * SQL_CREATE_TABLE, so adding a column means editing both.
     */
    public static final String[] PROJECTION = {

            _ID,
            _SERVER_ID,
            _SYNC_TOKEN,
            _NEED_SYNC,


            COLUMN_NAME,
            COLUMN_REMOTE_PHOTO_URL,
            COLUMN_LOCAL_PHOTO_URl,
            COLUMN_FRIEND_STATUS,
            COLUMN_USERNAME,

            _CREATED_AT,
            _UPDATED_AT
    };

    /**
     * Both columns arrive with DEFAULT NULL, so existing rows have no username or phone until one
     * is written.
     */
    public static final String[] SQL_UPGRADE_TABLE = {
            "ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + COLUMN_USERNAME + " TEXT DEFAULT NULL",
            "ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + COLUMN_PHONE + " TEXT DEFAULT NULL"
    };

    /**
     * Matches SQL_UPGRADE_TABLE by position: username is added at version 3 and phone at version
     * 8.
     */
    public static final int[] SQL_UPGRADE_TABLE_VERSIONS = {
            3,
            8
    };
}
