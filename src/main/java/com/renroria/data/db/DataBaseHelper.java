/*
 * Opens the SQLite database "voicechat" at schema version 8 and creates or migrates the app's
 * tables by handing the open database to each table's helper singleton. The framework calls
 * onConfigure on every connection, onCreate once when the file is new, and onUpgrade when an
 * existing file is older than DATABASE_VERSION. onCreate and onUpgrade visit the same five helpers
 * in the same order.
 */
package com.renroria.data.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.renroria.data.audio_message.AudioMessageDbHelper;
import com.renroria.data.audio_message_status.AudioMessageStatusDbHelper;
import com.renroria.data.conversation_user_relationship.ConversationUserRelationshipDbHelper;
import com.renroria.data.conversations.ConversationsDbHelper;
import com.renroria.data.users.UsersDbHelper;

public class DataBaseHelper extends SQLiteOpenHelper {

    /**
     * Raising this makes the framework call onUpgrade on existing installs, passing the stored
     * version and this one.
     */
    private static final int DATABASE_VERSION = 8;
    private static final String DATABASE_NAME = "voicechat";

    DataBaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Use this callback to enforce foreign keys
     * @param db {@link SQLiteDatabase}
     */
    @Override
    public void onConfigure(SQLiteDatabase db) {
        db.execSQL(String.format("PRAGMA foreign_keys = %s", "ON"));
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        onConfigure(db);
        AudioMessageDbHelper.getInstance().createTable(db);
        ConversationsDbHelper.getInstance().createTable(db);
        UsersDbHelper.getInstance().createTable(db);
        ConversationUserRelationshipDbHelper.getInstance().createTable(db);
        AudioMessageStatusDbHelper.AudioMessageStatusDbHelperProvider.INSTANCE.getAudioMessageStatusDbInstance().createTable(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Each helper gets the same version range and runs only its own migration statements.
        AudioMessageDbHelper.getInstance().upgradeTable(db, oldVersion, newVersion);
        ConversationsDbHelper.getInstance().upgradeTable(db, oldVersion, newVersion);
        UsersDbHelper.getInstance().upgradeTable(db, oldVersion, newVersion);
        ConversationUserRelationshipDbHelper.getInstance().upgradeTable(db, oldVersion, newVersion);
        AudioMessageStatusDbHelper.AudioMessageStatusDbHelperProvider.INSTANCE.getAudioMessageStatusDbInstance().upgradeTable(db, oldVersion, newVersion);
    }
}
