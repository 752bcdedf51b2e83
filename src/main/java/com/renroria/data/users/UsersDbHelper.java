/*
 * Stores User records in the "users" table through a single lazily created instance. It supplies
 * the table-specific SQL, column mapping and content values that the generic base helper uses for
 * its queries, inserts, updates and migrations. Reads walk the contract's projection and set each
 * matching field. Writes fill every column except _id, and put the current UTC time into a
 * timestamp column when the item's value for it is 0.
 */
package com.renroria.data.users;

import android.content.ContentValues;
import android.database.Cursor;

import com.core.base.database.models.User;
import com.core.base.utils.Utils;
import com.renroria.data.db.TableBaseDbHelper;

public class UsersDbHelper extends TableBaseDbHelper<User> {

    private static UsersDbHelper mInstance = null;

    /**
     * Builds the instance on the first call and returns that same object on later calls.
     */
    public static UsersDbHelper getInstance() {
        if(mInstance == null) {
            mInstance = new UsersDbHelper();
        }
        return mInstance;
    }

    /**
     * Private so that instances come only from getInstance.
     */
    private UsersDbHelper(){}

    @Override
    public User getItemFromCursor(Cursor cursor) {
        // A null cursor gives null rather than an empty User.
        if (cursor == null) {
            return null;
        }
        User user = new User();

        // Columns listed in the projection that match no case below are skipped, so the resulting
        // field keeps its default.
        for (String columnName : UsersContract.UserEntry.PROJECTION) {
            int columnIndex = cursor.getColumnIndex(columnName);
            switch (columnName) {
                // Resolves to "_id" from UsersContract.UserEntry.
                case UsersContract.UserEntry._ID:
                    user.setId(cursor.getLong(columnIndex));
                    break;
                case "_server_id":
                    user.setServerId(cursor.getLong(columnIndex));
                    break;
                case "_sync_token":
                    user.setSyncToken(cursor.getString(columnIndex));
                    break;
                case "_need_sync":
                    // Stored as 1 or 0 by the setters below; any other stored value, for example
                    // 2, reads as false.
                    user.setNeedSync(cursor.getInt(columnIndex) == 1);
                    break;
                case "_created_at":
                    user.setCreatedAt(cursor.getLong(columnIndex));
                    break;
                case "_updated_at":
                    user.setUpdateAt(cursor.getLong(columnIndex));
                    break;
                case "name":
                    user.setName(cursor.getString(columnIndex));
                    break;
                case "remote_photo_url":
                    user.setRemotePhotoUrl(cursor.getString(columnIndex));
                    break;
                case "local_photo_url":
                    user.setLocalPhotoUrl(cursor.getString(columnIndex));
                    break;
                case "friend_status":
                    user.setFriendStatus(cursor.getInt(columnIndex));
                    break;
                case "username":
                    user.setUsername(cursor.getString(columnIndex));
                    break;
                case "phone":
                    user.setPhone(cursor.getString(columnIndex));
                    break;
            }
        }
        return user;
    }

    @Override
    protected String[] getTableProjection() {
        return UsersContract.UserEntry.PROJECTION;
    }

    @Override
    protected int[] getUpgradeTableVersions() {
        // Paired by index with getUpgradeTableQueries. The base upgradeTable runs query i when
        // version i lies in (oldVersion, newVersion], so a version-8 entry runs on an upgrade from
        // 7 to 8 but not from 8. The queries array must be at least as long as this one.
        return UsersContract.UserEntry.SQL_UPGRADE_TABLE_VERSIONS;
    }

    @Override
    protected String[] getUpgradeTableQueries() {
        return UsersContract.UserEntry.SQL_UPGRADE_TABLE;
    }

    @Override
    protected void setContentValuesForUpdate(ContentValues values, User item) {
        // _id and _created_at are left out, so an update never changes a row's key or its creation
        // time.
        values.put("_server_id", item.getServerId());
        values.put("_sync_token", item.getSyncToken());
        // Matches the read in getItemFromCursor, where only 1 means true.
        values.put("_need_sync", item.needSync() ? 1 : 0);
        values.put("name", item.getName());
        values.put("remote_photo_url", item.getRemotePhotoUrl());
        values.put("local_photo_url", item.getLocalPhotoUrl());
        values.put("friend_status", item.getFriendStatus());
        values.put("username", item.getUsername());
        values.put("phone", item.getPhone());
        final String currentTimeAndDate = Utils.getCurrentTimeAndDateStringWithUTC();
        long updatedAt = item.getUpdatedAt();
        // 0 means unset. An item whose updatedAt is 0 gets the current timestamp, while a nonzero
        // value is written as it is and is not refreshed.
        if(item.getUpdatedAt() == 0L) {
            updatedAt = Utils.getTimestamp(currentTimeAndDate);
        }
        values.put("_updated_at", updatedAt);
    }

    @Override
    protected void setContentValuesForInsertion(ContentValues values, User item) {
        // _id is omitted so SQLite assigns the INTEGER PRIMARY KEY, which is the row id that the
        // base insert returns.
        values.put("_server_id", item.getServerId());
        values.put("_sync_token", item.getSyncToken());
        values.put("_need_sync", item.needSync() ? 1 : 0);
        values.put("name", item.getName());
        values.put("remote_photo_url", item.getRemotePhotoUrl());
        values.put("local_photo_url", item.getLocalPhotoUrl());
        values.put("friend_status", item.getFriendStatus());
        values.put("username", item.getUsername());
        values.put("phone", item.getPhone());
        // One time string feeds both stamps, so when createdAt and updatedAt are both 0 they get
        // the same value.
        final String currentTimeAndDate = Utils.getCurrentTimeAndDateStringWithUTC();
        long createdAt = item.getCreatedAt();
        long updatedAt = item.getUpdatedAt();
        if(item.getCreatedAt() == 0L) {
            createdAt = Utils.getTimestamp(currentTimeAndDate);
        }
        if(item.getUpdatedAt() == 0L) {
            updatedAt = Utils.getTimestamp(currentTimeAndDate);
        }
        values.put("_created_at", createdAt);
        values.put("_updated_at", updatedAt);
    }

    @Override
    protected String getCreateTableQuery() {
        // Column names here must match the literal keys used in the mapping and setters above; the
        // timestamps are stored as longs in NUMERIC columns.
        return "CREATE TABLE users ( _id INTEGER PRIMARY KEY, _server_id INTEGER, _sync_token TEXT, _need_sync INTEGER, name TEXT, remote_photo_url TEXT, local_photo_url TEXT, friend_status INTEGER, username TEXT, phone TEXT, _created_at NUMERIC, _updated_at NUMERIC);";
    }

    @Override
    protected String getTableName() {
        // Must match the table name in getCreateTableQuery, since every base query and write
        // targets this name.
        return "users";
    }
}
