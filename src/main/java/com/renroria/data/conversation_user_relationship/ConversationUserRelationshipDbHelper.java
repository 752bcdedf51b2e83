/*
 * Maps ConversationUserRelationship objects, which pair a local user id with a local conversation
 * id, to rows of the conversation_user_relationship table. getItemFromCursor reads the current row
 * column by column along the inherited projection. The content-value methods write the two ids
 * plus timestamps, and getCreateTableQuery defines the same five columns. A single shared instance
 * is reached through getInstance.
 */
package com.renroria.data.conversation_user_relationship;

import android.content.ContentValues;
import android.database.Cursor;

import com.core.base.database.models.ConversationUserRelationship;
import com.core.base.utils.Utils;
import com.renroria.data.db.TableBaseDbHelper;

public class ConversationUserRelationshipDbHelper extends TableBaseDbHelper<ConversationUserRelationship> {

    private static ConversationUserRelationshipDbHelper sInstance;

    /**
     * Creates the helper on the first call and returns that same object afterwards.
     */
    public static ConversationUserRelationshipDbHelper getInstance() {
        if (sInstance == null) {
            sInstance = new ConversationUserRelationshipDbHelper();
        }
        return sInstance;
    }

    /**
     * Protected, so same-package code and subclasses can still construct instances besides the one
     * getInstance shares.
     */
    protected ConversationUserRelationshipDbHelper() {
    }

    @Override
    public ConversationUserRelationship getItemFromCursor(Cursor cursor) {
        if (cursor == null) {
            return null;
        }
        ConversationUserRelationship item = new ConversationUserRelationship();
        for (String columnName : ConversationUserRelationshipContract.ConversationUserRelationshipEntry.PROJECTION) {
            int columnIndex = cursor.getColumnIndex(columnName);
            switch (columnName) {
                case ConversationUserRelationshipContract.ConversationUserRelationshipEntry._ID:
                    item.setId(cursor.getLong(columnIndex));
                    break;
                case "user_id":
                    item.setUserLocalId(cursor.getLong(columnIndex));
                    break;
                case "conversation_id":
                    item.setConversationLocalId(cursor.getLong(columnIndex));
                    break;
                case "_created_at":
                    item.setCreatedAt(cursor.getInt(columnIndex));
                    break;
                case "_updated_at":
                    item.setUpdateAt(cursor.getInt(columnIndex));
                    break;
                default:
                    break;
            }
        }
        return item;
    }


    @Override
    protected String getTableName() {
        return "conversation_user_relationship";
    }

    @Override
    protected String[] getTableProjection() {
        return ConversationUserRelationshipContract.ConversationUserRelationshipEntry.PROJECTION;
    }

    @Override
    protected int[] getUpgradeTableVersions() {
        return ConversationUserRelationshipContract.ConversationUserRelationshipEntry.SQL_UPGRADE_TABLE_VERSIONS;
    }

    @Override
    protected String[] getUpgradeTableQueries() {
        return ConversationUserRelationshipContract.ConversationUserRelationshipEntry.SQL_UPGRADE_TABLE;
    }

    @Override
    protected void setContentValuesForUpdate(ContentValues values, ConversationUserRelationship item) {
        values.put("user_id", item.getUserLocalId());
        values.put("conversation_id", item.getConversationLocalId());
        final String dateStr = Utils.getCurrentTimeAndDateStringWithUTC();
        values.put("_created_at", Utils.getTimestamp(dateStr));
        values.put("_updated_at", Utils.getTimestamp(dateStr));
    }

    @Override
    protected void setContentValuesForInsertion(ContentValues values, ConversationUserRelationship item) {
        values.put("user_id", item.getUserLocalId());
        values.put("conversation_id", item.getConversationLocalId());
        final String dateStr = Utils.getCurrentTimeAndDateStringWithUTC();
        values.put("_created_at", Utils.getTimestamp(dateStr));
        values.put("_updated_at", Utils.getTimestamp(dateStr));
    }

    @Override
    protected String getCreateTableQuery() {
        String sql = "CREATE TABLE " + "conversation_user_relationship" + " (";
        sql += " ";
        sql += ConversationUserRelationshipContract.ConversationUserRelationshipEntry._ID + " INTEGER PRIMARY KEY, ";
        sql += "user_id" + " INTEGER, ";
        sql += "conversation_id" + " INTEGER, ";
        sql += "_created_at" + " NUMERIC, ";
        sql += "_updated_at" + " NUMERIC";
        sql += ");";
        return sql;
    }
}
