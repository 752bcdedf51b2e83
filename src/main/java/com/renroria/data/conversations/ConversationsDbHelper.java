/*
 * Stores Conversation objects in the conversations table and rebuilds them from cursor rows.
 * getItemFromCursor walks the inherited projection and fills fields by column name. The update and
 * insertion methods write identical column sets, and getCreateTableQuery declares the matching
 * schema, with three booleans kept as INTEGER 0/1. The overrides return the table name and the
 * inherited projection and upgrade arrays, and getInstance shares one lazily built instance.
 */
package com.renroria.data.conversations;

import android.content.ContentValues;
import android.database.Cursor;

import com.core.base.database.models.Conversation;
import com.core.base.utils.Utils;
import com.renroria.data.db.TableBaseDbHelper;

public class ConversationsDbHelper extends TableBaseDbHelper<Conversation> {

    private static ConversationsDbHelper sInstance;

    /**
     * Returns the single helper, creating it on the first call; the private constructor keeps
     * other code from making more.
     */
    public static ConversationsDbHelper getInstance() {
        if (sInstance == null) {
            sInstance = new ConversationsDbHelper();
        }
        return sInstance;
    }

    private ConversationsDbHelper() {

    }

    @Override
    public Conversation getItemFromCursor(Cursor cursor) {
        if (cursor == null) {
            return null;
        }
        Conversation conversation = new Conversation();
        for (String columnName : ConversationsContract.ConversationEntry.PROJECTION) {
            int columnIndex = cursor.getColumnIndex(columnName);
            switch (columnName) {
                case ConversationsContract.ConversationEntry._ID:
                    conversation.setId(cursor.getLong(columnIndex));
                    break;
                case "_server_id":
                    conversation.setServerId(cursor.getLong(columnIndex));
                    break;
                case "_sync_token":
                    conversation.setSyncToken(cursor.getString(columnIndex));
                    break;
                case "_need_sync":
                    boolean needSync = false;
                    if (cursor.getInt(columnIndex) == 1) {
                        needSync = true;
                    }
                    conversation.setNeedSync(needSync);
                    break;
                case "_created_at":
                    conversation.setCreatedAt(cursor.getLong(columnIndex));
                    break;
                case "_updated_at":
                    conversation.setUpdateAt(cursor.getLong(columnIndex));
                    break;
                case "name":
                    conversation.setName(cursor.getString(columnIndex));
                    break;
                // is_group, _need_sync and stranger are all decoded the same way: only a stored 1
                // means true, so 0 or any other number gives false.
                case "is_group":
                    boolean isGroup = false;
                    if (cursor.getInt(columnIndex) == 1) {
                        isGroup = true;
                    }
                    conversation.setIsGroup(isGroup);
                    break;
                case "remote_photo_url":
                    conversation.setRemotePhotoUrl(cursor.getString(columnIndex));
                    break;
                case "local_photo_url":
                    conversation.setLocalPhotoUrl(cursor.getString(columnIndex));
                    break;
                case "status":
                    conversation.setStatus(cursor.getInt(columnIndex));
                    break;
                // owner_id is read back into setOwnerId, while the write path stores
                // getOwnerServerId under the same column.
                case "owner_id":
                    conversation.setOwnerId(cursor.getLong(columnIndex));
                    break;
                case "stranger":
                    boolean isFromStranger = false;
                    if (cursor.getInt(columnIndex) == 1) {
                        isFromStranger = true;
                    }
                    conversation.setIsFromStranger(isFromStranger);
                    break;
                default:
                    break;
            }
        }
        return conversation;
    }


    @Override
    protected String getTableName() {
        return "conversations";
    }

    @Override
    protected String[] getTableProjection() {
        return ConversationsContract.ConversationEntry.PROJECTION;
    }

    @Override
    protected int[] getUpgradeTableVersions() {
        return ConversationsContract.ConversationEntry.SQL_UPGRADE_TABLE_VERSIONS;
    }

    @Override
    protected String[] getUpgradeTableQueries() {
        return ConversationsContract.ConversationEntry.SQL_UPGRADE_TABLE;
    }

    @Override
    protected void setContentValuesForUpdate(ContentValues values, Conversation item) {
        values.put("_server_id", item.getServerId());
        values.put("_sync_token", item.getSyncToken());
        values.put("_need_sync", item.needSync() ? 1 : 0);
        values.put("name", item.getName());
        // Each boolean is stored as 1 or 0, the form getItemFromCursor checks with == 1.
        values.put("is_group", item.isGroup() ? 1 : 0);
        values.put("remote_photo_url", item.getRemotePhotoUrl());
        values.put("local_photo_url", item.getLocalPhotoUrl());
        values.put("status", item.getStatus());
        values.put("owner_id", item.getOwnerServerId());
        values.put("stranger", item.isFromStranger() ? 1 : 0);
        // A single time string feeds both fallbacks, giving equal _created_at and _updated_at when
        // both item values are 0.
        final String dateStr = Utils.getCurrentTimeAndDateStringWithUTC();
        long updateAt = item.getUpdatedAt();
        long createdAt = item.getCreatedAt();
        if (item.getCreatedAt() == 0) {
            createdAt = Utils.getTimestamp(dateStr);
        }
        if (item.getUpdatedAt() == 0) {
            updateAt = Utils.getTimestamp(dateStr);
        }
        values.put("_created_at", createdAt);
        values.put("_updated_at", updateAt);
    }

    @Override
    protected void setContentValuesForInsertion(ContentValues values, Conversation item) {
        values.put("_server_id", item.getServerId());
        values.put("_sync_token", item.getSyncToken());
        values.put("_need_sync", item.needSync() ? 1 : 0);
        values.put("name", item.getName());
        values.put("is_group", item.isGroup() ? 1 : 0);
        values.put("remote_photo_url", item.getRemotePhotoUrl());
        values.put("local_photo_url", item.getLocalPhotoUrl());
        values.put("status", item.getStatus());
        values.put("owner_id", item.getOwnerServerId());
        values.put("stranger", item.isFromStranger() ? 1 : 0);
        final String dateStr = Utils.getCurrentTimeAndDateStringWithUTC();
        long updateAt = item.getUpdatedAt();
        long createdAt = item.getCreatedAt();
        if (item.getCreatedAt() == 0) {
            createdAt = Utils.getTimestamp(dateStr);
        }
        if (item.getUpdatedAt() == 0) {
            updateAt = Utils.getTimestamp(dateStr);
        }
        values.put("_created_at", createdAt);
        values.put("_updated_at", updateAt);
    }

    @Override
    protected String getCreateTableQuery() {
        String sql = "CREATE TABLE " + "conversations" + " (";
        sql += " ";
        sql += ConversationsContract.ConversationEntry._ID + " INTEGER PRIMARY KEY, ";
        sql += "_server_id" + " INTEGER, ";
        sql += "_sync_token" + " TEXT, ";
        sql += "_need_sync" + " INTEGER, ";
        sql += "name" + " TEXT, ";
        sql += "is_group" + " INTEGER, ";
        sql += "remote_photo_url" + " TEXT, ";
        sql += "local_photo_url" + " TEXT, ";
        sql += "status" + " INTEGER, ";
        sql += "owner_id" + " INTEGER, ";
        sql += "stranger" + " INTEGER, ";
        sql += "_created_at" + " NUMERIC, ";
        sql += "_updated_at" + " NUMERIC";
        sql += ");";
        return sql;
    }
}
