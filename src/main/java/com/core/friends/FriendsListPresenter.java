/*
 * Drives the friends screen: it loads the friend list page by page, searches friends, sends,
 * approves and rejects friend requests, and starts one-to-one conversations, forwarding results to
 * the attached View. One shared instance registers itself on the event bus when first created and
 * reacts to connectivity changes, incoming or approved friend requests, pagination totals and
 * refresh events. Paging state (current page, total pages, an in-flight flag) is shared by
 * initLoadFriends, loadMoreFriends and the pagination event. View calls are guarded by an
 * attachment check, since answers can arrive after the screen is gone.
 */
package com.core.friends;

import android.os.AsyncTask;

import com.core.base.bus.BusProvider;
import com.core.base.bus.Event;
import com.core.base.bus.NetworkEvent;
import com.core.base.database.models.User;
import com.core.base.parsers.UsersParser;
import com.core.base.providers.local.UserDataProvider;
import com.core.base.providers.remote.ConversationSyncDataProvider;
import com.core.base.providers.remote.UserSyncDataProvider;
import com.core.base.utils.ValidationTypes;
import com.core.base.utils.api.GenericCallback;
import com.core.base.utils.api.NetworkUtils;
import com.core.base.utils.auth.AuthPresenter;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.HashMap;

public class FriendsListPresenter extends AuthPresenter<FriendsListContract.View> implements FriendsListContract.ViewActions{

    /**
     * Created lazily by getInstance; the background loops in initLoadFriends and loadMoreFriends
     * also reach the presenter through it.
     */
    private static FriendsListPresenter mInstance = null;
    /**
     * Set while a one-to-one conversation request is in flight so repeated taps don't start a
     * second one; cleared on both success and failure.
     */
    private boolean mConversationsIsCreating = false;
    /**
     * Last page requested; together with mTotalPages it decides whether loadMoreFriends fetches
     * anything.
     */
    private int mCurrentPage = 1;
    /**
     * Stays 1 until a LOAD_MORE_FRIENDS_PAGINATION event reports the real count, so no page beyond
     * the first loads before that event arrives.
     */
    private int mTotalPages = 1;
    private boolean mLoadingFriends = false;

    private FriendsListPresenter(){
        // Registering here means bus events are received from creation on, whether or not a view
        // is attached.
        BusProvider.getBus().register(this);
    }

    public static FriendsListPresenter getInstance() {
        if(mInstance == null){
            mInstance = new FriendsListPresenter();
        }
        return mInstance;
    }


    @Subscribe
    public void onNetworkChanged(NetworkEvent event){
        switch (event){
            case CONNECTION_STATUS_CHANGED:
                // Reloads from page 1 when connectivity changes to anything other than
                // NO_CONNECTION, so a list that failed offline refills once the network returns.
                if(isViewAttached() && NetworkUtils.INSTANCE.getConnectionStatus() != NetworkUtils.NetworksStatus.NO_CONNECTION){
                    initLoadFriends();
                }
                break;
        }
    }

    @Subscribe
    public void onEventReceived(final Event event){
        switch (event){
            case FRIEND_REQUEST:
                // Event values live on the enum constant and are cleared after use so a later post
                // of the same event doesn't reuse stale values; here they are cleared even when no
                // view is attached, so the user is dropped.
                User newUser = (User) Event.FRIEND_REQUEST.getValues().get("user");
                if(newUser != null && isViewAttached() && getView() != null) {
                    getView().showNewUser(newUser);
                }
                Event.FRIEND_REQUEST.getValues().clear();
                break;
            case FRIEND_REQUEST_APPROVED:
                User approvedUser = (User) Event.FRIEND_REQUEST_APPROVED.getValues().get("user");
                if(approvedUser != null && isViewAttached()){
                    // The status is set before showing so the view receives the user already
                    // marked approved.
                    approvedUser.setFriendStatus(User.FRIEND_STATUS_APPROVED);
                    if (getView() != null) {
                        getView().showNewUser(approvedUser);
                    }
                }
                Event.FRIEND_REQUEST_APPROVED.getValues().clear();
                break;
            case LOAD_MORE_FRIENDS_PAGINATION:
                if(isViewAttached()){
                    // The value's string form is parsed, so both 3 and "3" give 3 total pages;
                    // these values are only cleared when a view is attached.
                    mTotalPages = Integer.valueOf(event.getValues().get("total_pages").toString());
                    Event.LOAD_MORE_FRIENDS_PAGINATION.getValues().clear();
                }
                break;
            case REFRESH_FRIENDS_LIST:
                // Reloads whether or not a view is attached.
                initLoadFriends();
                break;
        }
    }

    @Override
    public void showAuthScreen() {

    }

    /**
     * Resets paging to page 1 and fetches it; on failure the view receives null instead of a list.
     */
    public void initLoadFriends(){
        mTotalPages = 1;
        mCurrentPage = 1;
        GenericCallback<ArrayList<User>> getListCallback = new GenericCallback<ArrayList<User>>() {
            @Override
            public void success(final ArrayList<User> result) {
                if(isViewAttached() && getView() != null) {
                    getView().showFriendsList(result);
                }
                // Runs on AsyncTask's shared executor, so the view's resetNotificationCounter is
                // called off the main thread, once per loaded user.
                AsyncTask.execute(new Runnable() {
                    @Override
                    public void run() {
                        for(User user : result){
                            FriendsListPresenter.getInstance().resetNotificationCounter(user.getServerId());
                        }
                    }
                });
                if(isViewAttached() && getView() != null) {
                    // Discovery onboarding is shown only after a successful load, after the list.
                    getView().showDiscoveryOnBoarding();
                }
            }

            @Override
            public void failure(Exception exception) {
                exception.printStackTrace();
                if(isViewAttached() && getView() != null) {
                    getView().showFriendsList(null);
                }
            }
        };
        UserDataProvider.getInstance().loadRemoteFriendList(mCurrentPage, getListCallback);
    }

    public void createConversation(User user){
        // Ignores calls while a creation is pending, so a double tap makes one conversation.
        if(mConversationsIsCreating){
            return;
        }
        if(isViewAttached() && getView() != null){
            getView().startCreatingConversation();
        }
        mConversationsIsCreating = true;
        GenericCallback<Long> callback = new GenericCallback<Long>() {
            @Override
            public void success(Long conversationId) {
                mConversationsIsCreating = false;
                if(isViewAttached() && getView() != null) {
                    getView().showAfterCreateConversation(conversationId);
                }
            }

            @Override
            public void failure(Exception exception) {
                mConversationsIsCreating = false;
                exception.printStackTrace();
                if(isViewAttached() && getView() != null) {
                    getView().showError(exception.getMessage());
                    getView().endCreatingConversation();
                }
            }
        };
        ArrayList<User> array = new ArrayList<>();
        // The provider takes a participant list, so the single user is wrapped in a one-element
        // list.
        array.add(user);
        ConversationSyncDataProvider.getInstance().createConversation(array, null, null, false, callback, null);
    }

    /**
     * Only hands the selection to the view; a null selection is ignored and no server call is made
     * here.
     */
    public void createGroupConversation(ArrayList<User> selectedItems){
        if(selectedItems != null) {
            if(isViewAttached() && getView() != null){
                getView().showNewGroupConversation(selectedItems);
            }
        }
    }

    @Override
    public void searchFriend(String queryText){
        GenericCallback<ArrayList<User>> callback = new GenericCallback<ArrayList<User>>() {
            @Override
            public void success(ArrayList<User> result) {
                if(isViewAttached() && getView() != null) {
                    getView().showSearchedFriends(result);
                }
            }

            @Override
            public void failure(Exception exception) {
                exception.printStackTrace();
                if(isViewAttached() && getView() != null) {
                    getView().showError(exception.getMessage());
                }
            }
        };
        // Results and errors go to the view; no paging state is touched, so search results are
        // separate from the loaded pages.
        UserSyncDataProvider.INSTANCE.searchFriends(queryText, callback);
    }

    public void loadMoreFriends(){
        // With mCurrentPage 1 and mTotalPages 3, pages 2 and 3 load and the next call returns
        // early because the last page is loaded; mLoadingFriends blocks overlapping requests.
        if(mCurrentPage >= mTotalPages || mLoadingFriends){
            return;
        }
        // Set before the view is told loading started, so a scroll event during startLoadMore
        // cannot start a second request.
        mLoadingFriends = true;
        if(isViewAttached() && getView() != null){
            getView().startLoadMore();
        }
        GenericCallback<ArrayList<User>> callback = new GenericCallback<ArrayList<User>>() {
            @Override
            public void success(final ArrayList<User> result) {
                AsyncTask.execute(new Runnable() {
                    @Override
                    public void run() {
                        for(User user : result){
                            FriendsListPresenter.getInstance().resetNotificationCounter(user.getServerId());
                        }
                    }
                });
                if(isViewAttached() && getView() != null) {
                    getView().showMoreFriends(result);
                }
                // Cleared only after the batch is shown, so a follow-up load can't begin before
                // the view has appended this one.
                mLoadingFriends = false;
            }

            @Override
            public void failure(Exception exception) {
                exception.printStackTrace();
                // The failed page is asked for again by the next load
                mCurrentPage--;
                mLoadingFriends = false;
                if(isViewAttached() && getView() != null) {
                    getView().showError(exception.getMessage());
                    // An empty batch is passed so the view still gets a showMoreFriends call after
                    // startLoadMore when the request fails.
                    getView().showMoreFriends(new ArrayList<User>());
                }
            }
        };
        // The page number is advanced before the request and rolled back on failure.
        mCurrentPage++;
        UserDataProvider.getInstance().loadRemoteFriendList(mCurrentPage, callback);
    }

    public void sendFriendRequest(final String username){
        // An invalid name makes no request; validateUsername has already sent the view the error
        // code.
        if(validateUsername(username)) {
            HashMap<String, String> params = new HashMap<>();
            params.put("username", username);
            GenericCallback<HashMap<String, String>> callback = new GenericCallback<HashMap<String, String>>() {
                @Override
                public void success(final HashMap<String, String> map) {
                    // The reply map carries "status", an optional "message" and, on success, the
                    // new user as a JSON string under "user".
                    if (map != null) {
                        String status = map.get("status");
                        String message = "";
                        if(map.containsKey("message")){
                            message = map.get("message");
                        }
                        if (status != null) {
                            switch (status) {
                                case "success":
                                    String userJson = map.get("user");
                                    if (userJson != null) {
                                        User user = UsersParser.getInstance().parseUser(userJson);
                                        if (user != null && isViewAttached() && getView() != null) {
                                            getView().showNewUser(user);
                                        }
                                    }
                                    if (isViewAttached() && getView() != null) {
                                        if(!message.isEmpty()){
                                            getView().showMessage(message);
                                        }
                                        // The message, when present, is shown before the success
                                        // result.
                                        getView().showAfterFriendsRequest(true);
                                    }
                                    break;
                                case "failed_validation":
                                    // Every key is scanned but only "username" is forwarded, as
                                    // its error text; other keys such as "status" match no case.
                                    for (String key : map.keySet()) {
                                        String errorMessage = map.get(key);
                                        switch (key) {
                                            case "username":
                                                if (isViewAttached() && getView() != null) {
                                                    getView().validateUsername(errorMessage);
                                                }
                                                break;
                                        }
                                    }
                                    break;
                                // A null map, a missing status or any other status value leaves
                                // the view without a result.
                                case "error":
                                    if (isViewAttached() && getView() != null) {
                                        getView().showAfterFriendsRequest(false);
                                    }
                                    break;
                            }
                        }
                    }

                }

                @Override
                public void failure(Exception exception) {
                    exception.printStackTrace();
                    if (isViewAttached() && getView() != null) {
                        getView().showError(exception.getMessage());
                    }
                }
            };
            UserSyncDataProvider.INSTANCE.friendRequest(params, callback);
        }
    }

    /**
     * Optimistic: the view is told the rejection succeeded right after the call is dispatched; a
     * later failure reports false for the same userId, and success does nothing more.
     */
    public void rejectFriendRequest(final long userId){
        GenericCallback<Long> callback = new GenericCallback<Long>() {
            @Override
            public void success(Long result) {}

            @Override
            public void failure(Exception exception) {
                exception.printStackTrace();
                if (isViewAttached() && getView() != null) {
                    getView().showError(exception.getMessage());
                    getView().showAfterRejectFriendRequest(userId, false);
                }
            }
        };
        UserSyncDataProvider.INSTANCE.rejectFriendRequest(userId, callback, false);
        if (isViewAttached() && getView() != null) {
            getView().showAfterRejectFriendRequest(userId, true);
        }

    }

    /**
     * Same optimistic pattern as rejectFriendRequest: true is reported at once and false only if
     * the remote call fails.
     */
    public void approveFriendRequest(final long userId){
        GenericCallback<Long> callback = new GenericCallback<Long>() {
            @Override
            public void success(Long result) {}

            @Override
            public void failure(Exception exception) {
                exception.printStackTrace();
                if (isViewAttached() && getView() != null) {
                    getView().showError(exception.getMessage());
                    getView().showAfterApproveFriendRequest(userId, false);
                }
            }
        };
        UserSyncDataProvider.INSTANCE.approveFriendRequest(userId, callback);
        if (isViewAttached() && getView() != null) {
            getView().showAfterApproveFriendRequest(userId, true);
        }
    }

    public void changeGroupSelection(boolean showGroupSelectionMode){
        if (isViewAttached() && getView() != null) {
            getView().showGroupSelectionMode(showGroupSelectionMode);
        }
    }

    /**
     * Forwards the counter reset to the view; the background loops call this for each loaded user.
     */
    public void resetNotificationCounter(long userServerId){
        if (isViewAttached() && getView() != null){
            getView().resetNotificationCounter(userServerId);
        }
    }

    @Override
    public boolean validateUsername(final String username) {
        // Only null or empty names are rejected; any other text, such as " ", passes.
        boolean usernameIsValid = true;
        int error = ValidationTypes.VALIDATION_CLEAR;
        if (username == null || username.isEmpty()) {
            usernameIsValid = false;
            error = ValidationTypes.VALIDATION_NULL_OR_EMPTY;
        }
        if (isViewAttached() && getView() != null) {
            // The code is always sent, VALIDATION_CLEAR when valid, so an earlier error shown by
            // the view is replaced.
            getView().validateUsername(error);
        }
        return usernameIsValid;
    }
}
