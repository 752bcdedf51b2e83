/*
 * Links one user to one conversation through their local ids; both ids start at -1 and stay so
 * until set.
 */
package com.core.base.database.models;

import com.core.base.models.BaseModel;

public class ConversationUserRelationship extends BaseModel {

    private long mUserLocalId = -1;
    private long mConversationLocalId = -1;

    public void setUserLocalId(long userLocalId) {
        this.mUserLocalId = userLocalId;
    }

    public long getUserLocalId() {
        return mUserLocalId;
    }

    public void setConversationLocalId(long conversationLocalId) {
        this.mConversationLocalId = conversationLocalId;
    }

    public long getConversationLocalId() {
        return mConversationLocalId;
    }
}
