/*
 * Maps AudioMessage objects to and from rows of the audio_messages SQLite table for the shared
 * TableBaseDbHelper base. getItemFromCursor turns the cursor's current row into an object by
 * walking the contract projection. The two content-value methods turn an object back into column
 * values, and getCreateTableQuery declares the same columns. The literal column names recur in the
 * cursor switch, both content-value methods and the create query, so a new or renamed column must
 * change all of them.
 */
package com.renroria.data.audio_message;

import android.content.ContentValues;
import android.database.Cursor;

import com.core.base.database.models.AudioMessage;
import com.core.base.utils.Utils;
import com.renroria.data.db.TableBaseDbHelper;

public class AudioMessageDbHelper extends TableBaseDbHelper<AudioMessage> {

    /**
     * Lazily created shared instance; it stays null until the first getInstance call.
     */
    private static AudioMessageDbHelper sInstance;

    /**
     * Builds the helper on the first call and returns that same object on every later call.
     */
    public static AudioMessageDbHelper getInstance() {
        if (sInstance == null) {
            sInstance = new AudioMessageDbHelper();
        }
        return sInstance;
    }

    @Override
    public AudioMessage getItemFromCursor(Cursor cursor) {
        if (cursor == null) {
            return null;
        }
        AudioMessage item = new AudioMessage();
        for (String columnName : AudioMessageContract.AudioMessageEntry.PROJECTION) {
            int columnIndex = cursor.getColumnIndex(columnName);
            switch (columnName) {
                case AudioMessageContract.AudioMessageEntry._ID:
                    item.setId(cursor.getLong(columnIndex));
                    break;
                case "_server_id":
                    item.setServerId(cursor.getLong(columnIndex));
                    break;
                case "_sync_token":
                    item.setSyncToken(cursor.getString(columnIndex));
                    break;
                case "_need_sync":
                    // Any stored value other than exactly 1 reads as false, so both 0 and 2 give
                    // needSync false.
                    boolean needSync = false;
                    if (cursor.getInt(columnIndex) == 1) {
                        needSync = true;
                    }
                    item.setNeedSync(needSync);
                    break;
                case "conversation_id":
                    item.setConversationLocalId(cursor.getInt(columnIndex));
                    break;
                case "conversation_server_id":
                    item.setConversationServerId(cursor.getInt(columnIndex));
                    break;
                case "local_file":
                    item.setRecordLocalFileName(cursor.getString(columnIndex));
                    break;
                case "remote_url":
                    item.setRecordRemoteUrl(cursor.getString(columnIndex));
                    break;
                case "user_server_id":
                    item.setUserServerId(cursor.getInt(columnIndex));
                    break;
                case "duration":
                    item.setDuration(cursor.getInt(columnIndex));
                    break;
                case "message_token":
                    item.setMessageToken(cursor.getString(columnIndex));
                    break;
                case "msg_type":
                    item.setType(cursor.getInt(columnIndex));
                    break;
                case "message_text":
                    item.setText(cursor.getString(columnIndex));
                    break;
                case "effect_type":
                    item.setEffectType(cursor.getInt(columnIndex));
                    break;
                case "_created_at":
                    item.setCreatedAt(cursor.getLong(columnIndex));
                    break;
                case "_updated_at":
                    item.setUpdateAt(cursor.getLong(columnIndex));
                    break;
                default:
                    break;
            }
        }
        return item;
    }


    @Override
    protected String[] getTableProjection() {
        return AudioMessageContract.AudioMessageEntry.PROJECTION;
    }

    @Override
    protected int[] getUpgradeTableVersions() {
        return AudioMessageContract.AudioMessageEntry.SQL_UPGRADE_TABLE_VERSIONS;
    }

    @Override
    protected String[] getUpgradeTableQueries() {
        return AudioMessageContract.AudioMessageEntry.SQL_UPGRADE_TABLE;
    }

    @Override
    protected void setContentValuesForUpdate(ContentValues values, AudioMessage item) {
        values.put("_server_id", item.getServerId());
        values.put("_sync_token", item.getSyncToken());
        // Booleans are stored as 1 or 0, matching the == 1 test in getItemFromCursor.
        values.put("_need_sync", item.needSync() ? 1 : 0);
        values.put("conversation_id", item.getConversationLocalId());
        values.put("conversation_server_id", item.getConversationServerId());
        values.put("local_file", item.getRecordLocalFileName());
        values.put("remote_url", item.getRecordRemoteUrl());
        values.put("user_server_id", item.getUserServerId());
        values.put("duration", item.getDuration());
        values.put("message_token", item.getMessageToken());
        values.put("msg_type", item.getType());
        values.put("message_text", item.getText());
        values.put("effect_type", item.getEffectType());
        // One time string serves both fallbacks, so when createdAt and updatedAt are both 0 the
        // two columns get the identical timestamp.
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
    protected void setContentValuesForInsertion(ContentValues values, AudioMessage item) {
        values.put("_server_id", item.getServerId());
        values.put("_sync_token", item.getSyncToken());
        values.put("_need_sync", item.needSync() ? 1 : 0);
        values.put("conversation_id", item.getConversationLocalId());
        values.put("conversation_server_id", item.getConversationServerId());
        values.put("local_file", item.getRecordLocalFileName());
        values.put("remote_url", item.getRecordRemoteUrl());
        values.put("user_server_id", item.getUserServerId());
        values.put("duration", item.getDuration());
        values.put("message_token", item.getMessageToken());
        values.put("msg_type", item.getType());
        values.put("message_text", item.getText());
        values.put("effect_type", item.getEffectType());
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
        String sql = "CREATE TABLE " + "audio_messages" + " (";
        sql += " ";
        sql += AudioMessageContract.AudioMessageEntry._ID + " INTEGER PRIMARY KEY, ";
        sql += "_server_id" + " INTEGER, ";
        sql += "_sync_token" + " TEXT, ";
        sql += "_need_sync" + " INTEGER, ";
        sql += "conversation_id" + " INTEGER, ";
        sql += "conversation_server_id" + " INTEGER, ";
        sql += "local_file" + " TEXT, ";
        sql += "remote_url" + " TEXT, ";
        sql += "user_server_id" + " INTEGER, ";
        sql += "duration" + " INTEGER, ";
        sql += "message_token" + " TEXT, ";
        sql += "msg_type" + " INTEGER, ";
        sql += "message_text" + " TEXT, ";
        sql += "effect_type" + " INTEGER, ";
        sql += "_created_at" + " NUMERIC, ";
        sql += "_updated_at" + " NUMERIC";
        sql += ");";
        return sql;
    }

    @Override
    protected String getTableName() {
        return "audio_messages";
    }
}
