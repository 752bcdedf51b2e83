/*
 * Declares the two halves of the friends screen's view–presenter pairing. View lists the callbacks
 * a screen implements to render friend lists, search results, friend-request outcomes and
 * conversation progress. ViewActions lists the requests the screen sends back, which
 * FriendsListPresenter implements.
 */
package com.core.friends;

import com.core.base.database.models.User;
import com.core.base.utils.auth.BaseAuthView;

import java.util.ArrayList;

public class FriendsListContract {

    public interface View extends BaseAuthView{

        void showFriendsList(ArrayList<User> arrayList);

        void showAfterCreateConversation(long conversationId);

        void showNewGroupConversation(ArrayList<User> arrayList);

        void showAfterFriendsRequest(boolean requestSend);

        /**
         * requestSend is true when the rejection is first reported and false if the remote call
         * later fails, so the screen can restore the row for userServerId.
         */
        void showAfterRejectFriendRequest(long userServerId, boolean requestSend);

        void showAfterApproveFriendRequest(long userServerId, boolean requestSend);

        void showSearchedFriends(ArrayList<User> arrayList);

        void showGroupSelectionMode(boolean showGroupMode);

        void startCreatingConversation();

        void endCreatingConversation();

        /**
         * Receives the server's error text for the username, while the int overload below receives
         * a ValidationTypes code from the local check.
         */
        void validateUsername(String username);

        void showMoreFriends(ArrayList<User> arrayList);

        void startLoadMore();

        void showNewUser(User user);

        void resetNotificationCounter(long userId);

        void showDiscoveryOnBoarding();

        void validateUsername(int error);

    }

    public interface ViewActions{

        void initLoadFriends();

        /**
         * Returns whether the name passed the local check; the presenter also pushes the result
         * code to the view.
         */
        boolean validateUsername(String username);

        void sendFriendRequest(String name);

        void approveFriendRequest(long userId);

        void rejectFriendRequest(long userId);

        void createConversation(User user);

        void searchFriend(String queryText);

        void createGroupConversation(ArrayList<User> selectedItems);

        void loadMoreFriends();

        void changeGroupSelection(boolean showGroupMode);

        void resetNotificationCounter(long userId);
    }

}
