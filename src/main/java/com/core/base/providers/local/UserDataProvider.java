/*
 * Keeps users in local storage and fetches a paged friend list from the server, as a singleton
 * created on first use. loadRemoteFriendList sends the page number to the Api and parses the reply
 * with the shared UsersParser. It passes the parsed users to the caller and then posts the total
 * page count on the bus. The local methods find users by _id or by _server_id. insertOrUpdateUser
 * first looks for an existing row to choose between insert and update, and returns the stored
 * local id. Methods that touch storage do nothing without a local provider and return -1 or null.
 */
package com.core.base.providers.local;

import android.support.annotation.NonNull;

import com.core.base.bus.BusProvider;
import com.core.base.bus.Event;
import com.core.base.database.models.User;
import com.core.base.exceptions.ApiCallException;
import com.core.base.parsers.UsersParser;
import com.core.base.utils.DataBaseElementsHelper;
import com.core.base.utils.api.Api;
import com.core.base.utils.api.GenericCallback;

import java.util.ArrayList;
import java.util.HashMap;

public class UserDataProvider extends BaseDataProvider<User> {

    public static final String TAG = "user_data_provider";
    private static UserDataProvider mInstance;

    public static UserDataProvider getInstance() {
        if (mInstance == null) {
            mInstance = new UserDataProvider();
        }
        return mInstance;
    }

    private UserDataProvider() {
        super();
    }

    /**
     * The result arrives later through callback. If the parser reports no success, the caller gets
     * an ApiCallException; a transport failure is passed on unchanged.
     */
    public void loadRemoteFriendList(int page, final GenericCallback<ArrayList<User>> callback) {

        GenericCallback<String> callbackFriend = new GenericCallback<String>() {
            @Override
            public void success(String response) {
                UsersParser.getInstance().parse(response);

                if (UsersParser.getInstance().isSuccess()) {
                    // The caller's success runs before the pagination event is posted, so the
                    // caller already has the users when listeners react to total_pages.
                    callback.success(UsersParser.getInstance().getUsersList());

                    // The event's values map is shared between posts, so it is cleared first to
                    // keep no key from an earlier post.
                    Event.LOAD_MORE_FRIENDS_PAGINATION.getValues().clear();
                    Event.LOAD_MORE_FRIENDS_PAGINATION.getValues().put("total_pages", UsersParser.getInstance().getTotalPages());
                    BusProvider.getBus().post(Event.LOAD_MORE_FRIENDS_PAGINATION);
                } else {
                    callback.failure(new ApiCallException());
                }
            }

            @Override
            public void failure(Exception exception) {
                callback.failure(exception);
            }
        };

        HashMap<String, String> params = new HashMap<>();
        params.put("page", String.valueOf(page));
        Api.getInstance().getFriendsList(params, callbackFriend);
    }

    /**
     * Returns the local id after storing, or -1 for a null user or a missing provider. The lookup
     * uses the local id when it is not -1, else the server id when that is not -1. If both are -1
     * there is no lookup and the user is always inserted. Example: id -1 and server id 42 queries
     * _server_id = 42; if a row with local id 7 matches, the user gets id 7 and that row is
     * updated using the parameter "42".
     */
    public synchronized long insertOrUpdateUser(User user) {
        if (user == null) {
            return -1;
        }

        if (mLocalDataProvider != null) {
            User oldUser = null;
            ArrayList<DataBaseElementsHelper.WhereClause> whereClause = new ArrayList<>();
            boolean isLocal = false;
            // The local id takes precedence, so a user with both ids is matched only by _id.
            if (user.getId() != -1) {
                whereClause.add(new DataBaseElementsHelper.WhereClause("_id", String.valueOf(user.getId()), "="));
                isLocal = true;
            } else if (user.getServerId() != -1){
                whereClause.add(new DataBaseElementsHelper.WhereClause("_server_id", String.valueOf(user.getServerId()), "="));
            }

            if (!whereClause.isEmpty()) {
                ArrayList<User> userArrayList = mLocalDataProvider.getWithConditions(whereClause, null);
                if (userArrayList != null && !userArrayList.isEmpty()) {
                    oldUser = userArrayList.get(0);
                }
            }

            if (oldUser == null) {
                user.setId(mLocalDataProvider.insert(user));
            } else {
                // The stored row's local id is copied onto the passed user so that the returned id
                // and the object both refer to the existing row.
                user.setId(oldUser.getId());
                String[] params;
                // The argument value must match the column used in the where clause: the local id
                // for _id and the server id for _server_id.
                if (isLocal) {
                    params = new String[]{String.valueOf(user.getId())};
                } else {
                    params = new String[]{String.valueOf(user.getServerId())};
                }

                mLocalDataProvider.update(user, DataBaseElementsHelper.generateWhereClauses(whereClause), params);
            }
            return user.getId();
        }
        return -1;
    }

    /**
     * Returns the first row with this local id, or null when none matches or there is no provider.
     */
    public User loadUserWithLocalId(long localId) {
        if (mLocalDataProvider != null) {
            ArrayList<DataBaseElementsHelper.WhereClause> whereClause = new ArrayList<>();
            whereClause.add(new DataBaseElementsHelper.WhereClause("_id",
                    String.valueOf(localId), "="));

            ArrayList<User> userArrayList = mLocalDataProvider.getWithConditions(whereClause, null);
            if (userArrayList != null && !userArrayList.isEmpty()) {
                return userArrayList.get(0);
            }
        }
        return null;
    }

    /**
     * Returns the first row with this server id, or null when none matches or there is no
     * provider. If several rows share the server id, only the first one returned is used.
     */
    public User loadUserWithServerId(long serverId) {
        if (mLocalDataProvider != null) {
            ArrayList<DataBaseElementsHelper.WhereClause> whereClause = new ArrayList<>();
            whereClause.add(new DataBaseElementsHelper.WhereClause("_server_id",
                    String.valueOf(serverId), "="));

            ArrayList<User> userArrayList = mLocalDataProvider.getWithConditions(whereClause, null);
            if (userArrayList != null && !userArrayList.isEmpty()) {
                return userArrayList.get(0);
            }
        }
        return null;
    }

    /**
     * Updates the rows whose _server_id matches the user's server id. Nothing is inserted when no
     * row matches, and the update result is not returned.
     */
    public void updateUserByServerId(@NonNull User user) {
        if (mLocalDataProvider != null) {
            ArrayList<DataBaseElementsHelper.WhereClause> whereClause = new ArrayList<>();
            whereClause.add(new DataBaseElementsHelper.WhereClause("_server_id",
                    String.valueOf(user.getServerId()), "="));
            mLocalDataProvider.update(user, DataBaseElementsHelper.generateWhereClauses(whereClause), new String[]{String.valueOf(user.getServerId())});
        }
    }
}
