/*
 * Adds server-sync state to a model: a needs-sync flag that starts true, a server id that starts
 * at -1, and a sync token that starts empty. Parsers clear the flag and copy in the server's
 * token, and hasSameSyncToken compares a given token with the stored one.
 */
package com.core.base.models;

import com.core.base.interfaces.SynchronizedModel;
import com.core.base.utils.Utils;

public abstract class SyncBaseModel extends BaseModel implements SynchronizedModel {
    public static final String TAG_SYNC_TOKEN = "sync_token";
    public static final String TYPE_SERVER = "server";
    public static final String TYPE_LOCAL = "local";

    protected boolean mNeedSync = true;
    protected long mServerId = -1;
    protected String mSyncToken = "";

    public void setNeedSync(boolean needSync) {
        mNeedSync = needSync;
    }

    @Override
    public boolean hasSameSyncToken(String syncToken) {
        // Exact, case-sensitive match against the stored token.
        return mSyncToken.equals(syncToken);
    }

    @Override
    public boolean needSync() {
        return mNeedSync;
    }

    public long getServerId() {
        return mServerId;
    }

    public void setServerId(long id) {
        mServerId = id;
    }

    public String getSyncToken() {
        return mSyncToken;
    }

    public void setSyncToken(String syncToken) {
        mSyncToken = syncToken;
    }

    @Override
    public void generateNewSyncToken() {
        mSyncToken = Utils.generateToken();
    }
}
