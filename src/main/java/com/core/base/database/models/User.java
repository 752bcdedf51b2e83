package com.core.base.database.models;

import com.core.base.models.SyncBaseModel;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A contact as a synced model: display name, photo URLs, token, username, friend status, country
 * code and two phone numbers, one of them taken from the address book. The TAG constants are the
 * keys used in server messages, and the ROLE and FRIEND_STATUS constants are the int codes for
 * member role and friendship state. Everything besides the phone numbers starts as an empty string
 * or a fixed code, so these getters return non-null values unless a caller sets null.
 */
public class User extends SyncBaseModel {

    // Tags for server communication
    public static final String TAG = "user";
    public static final String TAG_USER_NAME = "username";
    public static final String TAG_NAME = "name";
    public static final String TAG_PHONE = "phone";
    public static final String TAG_COUNTRY_CODE = "country";
    public static final String TAG_PHOTO = "photo";
    public static final String TAG_USER_ID = "user_id";
    public static final String TAG_FRIEND_ID = "friend_id";
    public static final String TAG_FRIEND_STATUS = "friend_status";
    public static final String TAG_UID = "uid";
    public static final String TAG_USERS = "users";
    public static final String TAG_EXCLUDED_USERS = "excluded_users";
    public static final String TAG_USER_TOKEN = "user_token";
    public static final String TAG_PHONE_FROM_AGENDA = "from_agenda";

    public static final int ROLE_MEMBER = 0;
    public static final int ROLE_ADMIN = 1;

    public static final int FRIEND_STATUS_REQUEST = 0;
    public static final int FRIEND_STATUS_PENDING = 1;
    public static final int FRIEND_STATUS_APPROVED = 2;
    public static final int FRIEND_STATUS_REJECTED = 3;
    public static final int FRIEND_STATUS_BLOCKED = 4;

    private String mName = "";
    private String mRemotePhotoUrl = "";
    private String mLocalPhotoUrl = "";
    private String mUserToken = "";
    private String mUsername = "";
    /**
     * Defaults to approved, so a user built without a friend status reads as an accepted friend.
     */
    private int mFriendStatus = FRIEND_STATUS_APPROVED;
    private String mCountryCode = "";
    @Nullable
    private String phone = null;
    /**
     * Null until set, in the same way as phone, and the getter is marked nullable.
     */
    private String phoneFromAgenda = null;

    public User() {
        super();
    }

    public void setCountryCode(@NotNull String countryCode) {
        this.mCountryCode = countryCode;
    }

    public String getCountryCode() {
        return mCountryCode;
    }

    public void setFriendStatus(int status) {
        this.mFriendStatus = status;
    }

    public int getFriendStatus() {
        return mFriendStatus;
    }

    public String getUsername() {
        return mUsername;
    }

    public String getUserToken() {
        return mUserToken;
    }

    public void setUsername(String mUsername) {
        this.mUsername = mUsername;
    }

    public void setUserToken(String token) {
        this.mUserToken = token;
    }

    public String getName() {
        return mName;
    }

    public String getRemotePhotoUrl() {
        return mRemotePhotoUrl;
    }

    public String getLocalPhotoUrl() {
        return mLocalPhotoUrl;
    }

    public void setName(String name) {
        this.mName = name;
    }

    public void setRemotePhotoUrl(String remotePhotoUrl) {
        this.mRemotePhotoUrl = remotePhotoUrl;
    }

    public void setLocalPhotoUrl(String localPhotoUrl) {
        this.mLocalPhotoUrl = localPhotoUrl;
    }

    public String getSimplifiedName() {
        // Returns the text before the first space: "Ana Maria" gives "Ana", and "" gives "".
        return mName.split(" ")[0];
    }

    @Nullable
    public String getPhone() {
        return phone;
    }

    public void setPhone(@Nullable String phone) {
        this.phone = phone;
    }

    @Nullable
    public String getPhoneFromAgenda() {
        return phoneFromAgenda;
    }

    public void setPhoneFromAgenda(@Nullable String phone) {
        this.phoneFromAgenda = phone;
    }
}
