package com.renroria.conversations.view_models;

import android.os.Parcel;
import android.os.Parcelable;

import com.core.base.database.models.LoggedUser;
import com.core.base.database.models.User;

import java.util.ArrayList;

/**
 * Carries only a user's server id, name and photo URL so the selection can travel inside a Parcel.
 */
public class SelectedUserViewModel implements Parcelable {

    public static final Creator<SelectedUserViewModel> CREATOR = new Creator<SelectedUserViewModel>() {
        @Override
        public SelectedUserViewModel createFromParcel(Parcel in) {
            return new SelectedUserViewModel(in);
        }

        @Override
        public SelectedUserViewModel[] newArray(int size) {
            return new SelectedUserViewModel[size];
        }
    };
    private long mUserServerId;
    private String mUserName;
    private String mUserPhoto;

    private SelectedUserViewModel(long userServerId, String userName, String remotePhotoURL) {
        mUserServerId = userServerId;
        mUserName = userName;
        mUserPhoto = remotePhotoURL;
    }

    /**
     * Fields must be read in the order writeToParcel writes them (long, name, photo). Changing one
     * order without the other shifts every later field.
     */
    private SelectedUserViewModel(Parcel in) {
        mUserServerId = in.readLong();
        mUserName = in.readString();
        mUserPhoto = in.readString();

    }

    public static SelectedUserViewModel buildUserViewModel(LoggedUser loggedUser) {
        return new SelectedUserViewModel(loggedUser.getUserServerId(), loggedUser.getName(), loggedUser.getRemotePhotoUrl());
    }

    /**
     * A null list gives an empty list, never null. Entries keep the input order.
     */
    public static ArrayList<SelectedUserViewModel> buildUserViewModelArray(ArrayList<User> users) {
        ArrayList<SelectedUserViewModel> result = new ArrayList<>();
        if (users == null) {
            return result;
        }
        for (User user : users) {
            result.add(new SelectedUserViewModel(user.getServerId(), user.getName(), user.getRemotePhotoUrl()));
        }
        return result;
    }

    /**
     * Only server id, name and photo URL are copied back. Every other User field stays at whatever
     * the no-argument constructor sets. A null list gives an empty list.
     */
    public static ArrayList<User> buildUsersArrayList(ArrayList<SelectedUserViewModel> usersViewModels) {
        ArrayList<User> result = new ArrayList<>();
        if (usersViewModels == null) {
            return result;
        }
        for (SelectedUserViewModel uvm : usersViewModels) {
            User user = new User();
            user.setServerId(uvm.getUserServerId());
            user.setName(uvm.getUserName());
            user.setRemotePhotoUrl(uvm.getUserPhoto());
            result.add(user);
        }

        return result;
    }


    public long getUserServerId() {
        return mUserServerId;
    }

    public String getUserName() {
        return mUserName;
    }

    public String getUserPhoto() {
        return mUserPhoto;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(mUserServerId);
        dest.writeString(mUserName);
        dest.writeString(mUserPhoto);
    }
}
