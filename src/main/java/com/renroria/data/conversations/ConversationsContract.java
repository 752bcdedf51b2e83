/*
 * Declares the conversation table entry, inheriting projection and upgrade arrays from the shared
 * model contract and defining _id.
 */
package com.renroria.data.conversations;

import android.provider.BaseColumns;

import com.core.base.database.contracts.ConversationModelContract;

public class ConversationsContract {

    private ConversationsContract() {}

    public static class ConversationEntry extends ConversationModelContract implements BaseColumns {

        protected static final String _ID = "_id";
    }

}
