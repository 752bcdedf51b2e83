/*
 * Wraps a User for list rows with a selection flag that starts false and changes only through
 * setSelected.
 */
package com.renroria.people.view_models;

import com.core.base.database.models.User;

import java.util.ArrayList;

/**
 * A user shown in a list, with whether it is picked in the current selection.
 */
public class UserViewModel {

    private User mUser;
    private boolean mSelected;

    /**
     * Private, so instances come only from the two static builders.
     */
    private UserViewModel(User user) {
        mUser = user;
        mSelected = false;
    }

    public static UserViewModel buildUserViewModel(User user) {
        return new UserViewModel(user);
    }

    /**
     * A null list gives an empty result; otherwise one unselected model per user, in the same
     * order.
     */
    public static ArrayList<UserViewModel> buildUserViewModelArray(ArrayList<User> users) {
        ArrayList<UserViewModel> result = new ArrayList<>();
        if (users == null) {
            return result;
        }
        for (User user : users) {
            result.add(new UserViewModel(user));
        }
        return result;
    }

    public User getUser() {
        return mUser;
    }

    public boolean isSelected() {
        return mSelected;
    }

    public void setSelected(boolean selected) {
        mSelected = selected;
    }
}
