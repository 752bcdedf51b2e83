/*
 * Splits the conversation list screen into a View that renders lists and navigates, and
 * ViewActions that load pages, search and react to changes. Conversations arrive at the view in
 * several batches: a first full list, search results, and pages of older or newer items. The view
 * also gets single-item updates and removals. View extends BaseAuthView, so every implementation
 * also provides its authentication methods.
 */
package com.core.conversations;

import android.support.annotation.NonNull;

import com.core.base.database.models.AudioMessage;
import com.core.base.database.models.Conversation;
import com.core.base.utils.auth.BaseAuthView;

import java.util.ArrayList;

public class ConversationsContract {

    public interface View extends BaseAuthView {

        void removeConversation(@NonNull Conversation conversation);

        void showSearchResultConversations(ArrayList<Conversation> conversations);

        void showOldConversations(ArrayList<Conversation> conversations);

        void showNewConversations(ArrayList<Conversation> conversations);

        void startLoadMore();

        void stopLoadMore();

        void showConversations(ArrayList<Conversation> conversations);

        void showItemsOnBoarding();

        void openChat(long serverConversationId);

        void openCreateConversation();

        void showWhenLimitReached();

        /**
         * The flag asks the view to move the updated conversation to the top of its list rather
         * than updating it in place.
         */
        void conversationUpdated(@NonNull Conversation conversation, boolean moveUp);
    }

    public interface ViewActions {

        void initLoad();

        AudioMessage getLastMessage(Conversation conversation);

        int getNewMessages(Conversation conversation);

        /**
         * Only marks that a reload is needed; resetViews performs the reload.
         */
        void setReset();

        void resetViews();

        void loadMoreNewConversations();

        void loadMoreOldConversations();

        void searchConversations(String query);

        void openChat(long serverConversationId);

        void openCreateConversation();

        void conversationUpdated(Conversation conversation, boolean resetPosition);
    }
}
