/*
 * Defines the conversation_user_relationship table, which pairs a user_id with a conversation_id
 * to link users and conversations.
 */
package com.core.base.database.contracts;

import com.core.base.database.CoreDataBaseModel;

public class ConversationUserRelationshipModelContract extends CoreDataBaseModel {
    
    public static final String TABLE_NAME = "conversation_user_relationship";

    public static final String COLUMN_USER_ID = "user_id";
    public static final String COLUMN_CONVERSATION_ID = "conversation_id";
    


    /**
     * It extends only the core base, so rows carry just the local id, the two link columns and
     * timestamps, with no sync columns.
     */
    public static final String SQL_CREATE_TABLE =
            "CREATE TABLE conversation_user_relationship ( " +

                    _ID + " INTEGER PRIMARY KEY, " +


                    COLUMN_USER_ID + " INTEGER, " +
                    COLUMN_CONVERSATION_ID + " INTEGER, " +

                    _CREATED_AT + " NUMERIC, " +
                    _UPDATED_AT + " NUMERIC" +
                    ");";

    public static final String SQL_DELETE_TABLE =
            "DROP TABLE IF EXISTS " + TABLE_NAME;

    public static final String[] PROJECTION = {

            _ID,

            COLUMN_USER_ID,
            COLUMN_CONVERSATION_ID,


            _CREATED_AT,
            _UPDATED_AT
    };


    /**
     * No upgrade statements exist, so the create statement alone defines the layout.
     */
    public static final String[] SQL_UPGRADE_TABLE = {};

    public static final int[] SQL_UPGRADE_TABLE_VERSIONS = {};
}
