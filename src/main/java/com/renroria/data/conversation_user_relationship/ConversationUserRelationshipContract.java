/*
 * Holds the conversation-user relationship entry, which takes its column projection and upgrade
 * arrays from the shared model contract and adds the _id name.
 */
package com.renroria.data.conversation_user_relationship;

import android.provider.BaseColumns;

import com.core.base.database.contracts.ConversationUserRelationshipModelContract;

public class ConversationUserRelationshipContract {

    private ConversationUserRelationshipContract() {}

    public static class ConversationUserRelationshipEntry extends ConversationUserRelationshipModelContract implements BaseColumns {

        protected static final String _ID = "_id";
    }

}
