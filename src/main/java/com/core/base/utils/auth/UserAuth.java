/*
 * Keeps the process-wide login state in one lazily created instance: the user token, the device
 * token and a LoggedUser record. init must run first to supply the app listeners, the shared-prefs
 * store and the user-data listener. Login goes through onLoggedIn, either directly or through
 * loginFromUserData with a parser map. It stores the token and user, forwards the call to the app
 * listener, then starts the settings and unlocked-item fetches. onLoggedOut cleans the user,
 * empties the token and wipes cached filters and unlocks. Device-token changes pass to their own
 * listener the same way, and the phone and username helpers delegate to UserSharedPrefs.
 */
package com.core.base.utils.auth;

import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.core.base.bus.BusProvider;
import com.core.base.bus.Event;
import com.core.base.database.models.LoggedUser;
import com.core.base.database.models.User;
import com.core.base.parsers.FacebookUserParser;
import com.core.base.providers.remote.UnlockSyncDataProvider;
import com.core.base.providers.remote.UserSyncDataProvider;
import com.core.base.utils.LoginView;
import com.core.base.utils.RecyclerUtils;
import com.core.base.utils.SettingsUtils;
import com.core.base.utils.UnlockUtils;
import com.core.base.utils.api.Api;
import com.core.base.utils.api.ApiBaseResponse;
import com.core.base.utils.api.GenericCallback;
import com.core.base.utils.location.AccurateLocation;

import java.util.HashMap;

/**
 * Class used for storing information from the logged user.<br><br>
 * <p/>
 * <b>OnAuthenticationListener</b> interface is implemented by core so when an user is logged in or logged out
 * multiple operations that needs to be done in order to have all data from the local database/request
 * headers are executed automatically.<br><br>
 * <p/>
 * Method {@link #onLoggedOut()} trigger also the necessary commands
 * to clean local/cached menu filters information.
 * */
public class UserAuth implements OnAuthenticationListener, OnDeviceTokenRegisterListener {

    /**
     * The user-field tags are both the JSON field names AuthenticationParser reads and the keys of
     * the map that loginFromUserData and updateUserData read back.
     */
    public static final String TAG_USER_ID = "id";
    public static final String TAG_USER_EMAIL = "email";
    public static final String TAG_USER_NAME = "username";
    public static final String TAG_NAME = "name";
    public static final String TAG_USER_PHOTO_URL = "photo";
    public static final String TAG_USER_PHOTO_LOCAL = "local_photo";
    public static final String TAG_USER_BIRTHDAY = "birthday";
    public static final String TAG_USER_PHONE = "phone";
    public static final String TAG_USER_GENDER = "gender";
    public static final String TAG_DEVICE_TOKEN = "device_token";
    public static final String TAG_DEVICE_TOKEN_SET = "device_token_set";
    public static final String TAG_USER_TOKEN = "user_token";

    public static final String TAG = "user_auth";

    public static final String TAG_FB_TOKEN = "fb_token";
    public static final String TAG_FB_EXPIRE = "fb_expire";
    public static final String TAG_FB_USER_ID = "fb_id";
    public static final String AUTH_VERIFICATION_ID = "verification_id";
    /**
     * Holds the same string as AUTH_VERIFICATION_ID, so either name addresses the same key.
     */
    public static final String TAG_VERIFICATION_ID = AUTH_VERIFICATION_ID;
    public static final String AUTH_PHONE_NUMBER = "auth_phone_number";
    public static final String AUTH_COUNTRY_CODE = "auth_country_code";
    public static final String PHONE_PREFIX = "phone_prefix";
    public static final String TAG_VERIFIED_PHONE = "verified_phone";
    public static final String TAG_VERIFIED_EMAIL = "verified_email";
    public static final String TAG_NEED_SETUP = "need_setup";

    /**
     * An empty token means logged out: isAuthenticated tests it, and onLoggedOut resets it to an
     * empty string.
     */
    private String mToken = "";

    private String mDeviceToken = "";

    /**
     * The same LoggedUser object is refilled on login and cleaned on logout, so a reference taken
     * from getLoggedUser sees those later changes.
     */
    private LoggedUser mLoggedUser = new LoggedUser();

    /**
     * Must be supplied through init before updateUserData runs, which calls it without a null
     * check.
     */
    private OnUserDataChanged onUserDataChanged;

    /**
     * While this is null, both onLoggedIn forms and onLoggedOut throw UserAuthInitException
     * instead of changing any state.
     */
    private OnAuthenticationListener mAuthenticationAppListener;

    /**
     * While this is null, the device-token register and reset calls throw UserAuthInitException
     * and leave mDeviceToken as it is.
     */
    private OnDeviceTokenRegisterListener mDeviceTokenRegisterListener;

    private static UserAuth mInstance;

    /**
     * saveUsername skips the call when this is null, but the four phone helpers call it directly,
     * so they need init to have run.
     */
    private UserSharedPrefs mUserSharedPrefs;

    private UserAuth() {}

    /**
     * Created on the first call; every caller shares its tokens and user record.
     */
    public static UserAuth getInstance() {
        if (mInstance == null) {
            mInstance = new UserAuth();
        }

        return mInstance;
    }

    public void init(OnAuthenticationListener authenticationAppListener,
                     OnDeviceTokenRegisterListener deviceTokenRegisterListener,
                     UserSharedPrefs userSharedPrefs,
                     OnUserDataChanged onUserDataChanged) {
        // Each of the four fields takes the first non-null value offered. A later init only logs a
        // warning and keeps the earlier value, so calling init again does not swap listeners.
        if (mAuthenticationAppListener == null) {
            mAuthenticationAppListener = authenticationAppListener;
        } else {
            android.util.Log.w(TAG, "Warning, auth listener is already init!");
        }

        if (mDeviceTokenRegisterListener == null) {
            mDeviceTokenRegisterListener = deviceTokenRegisterListener;
        } else {
            android.util.Log.w(TAG, "Warning, device token register listener is already init!");
        }

        if (mUserSharedPrefs == null) {
            mUserSharedPrefs = userSharedPrefs;
        } else {
            android.util.Log.w(TAG, "Warning, user share prefs listener is already init!");
        }

        if (this.onUserDataChanged == null) {
            this.onUserDataChanged = onUserDataChanged;
        } else {
            android.util.Log.w(TAG, "Warning, user data change listener is already init!");
        }
    }

    /**
     * Set information about an user that is logged in.
     * */
    public void setLoggedData(String userToken, String deviceToken, long userId, String name, String userEmail,
                              String userPhotoUrl, String userLocalPhoto, String userBirthday, String userGender,
                              String username, String userPhone, boolean verifiedPhone, boolean verifiedEmail) {
        // Unlike onLoggedIn, this also sets the device token and the local photo name, and it
        // neither notifies the app listener nor throws when init was skipped.
        mToken = userToken;

        mDeviceToken = deviceToken;

        mLoggedUser.clean();

        mLoggedUser.setUserId(userId);
        mLoggedUser.setName(name);
        mLoggedUser.setEmail(userEmail);
        mLoggedUser.setRemotePhotoUrl(userPhotoUrl);
        mLoggedUser.setLocalPhotoFileName(userLocalPhoto);
        mLoggedUser.setBirthday(userBirthday);
        mLoggedUser.setGender(userGender);
        mLoggedUser.setUserName(username);
        mLoggedUser.setPhone(userPhone);
        mLoggedUser.setVerifiedPhone(verifiedPhone);
        mLoggedUser.setVerifiedEmail(verifiedEmail);

        // fetch settings after login
        SettingsUtils.INSTANCE.saveRemoteSettingsInSharedPrefs();
        // fetch unlocked after login
        UnlockSyncDataProvider.INSTANCE.fetchUnlockedItems();
    }

    /**
     * Null text becomes an empty string. The short onLoggedIn form therefore leaves name, photo,
     * birthday, gender, username and phone as empty strings and both flags false. The local photo
     * name is not touched, so it keeps its earlier value.
     */
    private void setLoggedUser(long userId, @Nullable String userEmail, @Nullable String name, @Nullable String userPhotoUrl,
                                @Nullable String userBirthday, @Nullable String userGender, @Nullable String username,
                               @Nullable String userPhone, boolean verifiedPhone, boolean verifiedEmail) {
        if (mLoggedUser == null) {
            mLoggedUser = new LoggedUser();
        }

        mLoggedUser.setUserId(userId);
        mLoggedUser.setEmail(userEmail == null ? "" : userEmail);
        mLoggedUser.setName(name == null ? "" : name);
        mLoggedUser.setRemotePhotoUrl(userPhotoUrl == null ? "" : userPhotoUrl);
        mLoggedUser.setBirthday(userBirthday == null ? "" : userBirthday);
        mLoggedUser.setGender(userGender == null ? "" : userGender);
        mLoggedUser.setUserName(username == null ? "" : username);
        mLoggedUser.setPhone(userPhone == null ? "" : userPhone);
        mLoggedUser.setVerifiedPhone(verifiedPhone);
        mLoggedUser.setVerifiedEmail(verifiedEmail);
    }

    /**
     * Methof used to save user photo from local filesystem.
     * */
    public void setUserLocalIconFileName(String localIconFileName) {
        if (mLoggedUser != null) {
            mLoggedUser.setLocalPhotoFileName(localIconFileName);
        }
    }

    public LoggedUser getLoggedUser() {
        return mLoggedUser;
    }

    public String getToken() {
        return mToken;
    }

    public String getDeviceToken() {
        return mDeviceToken;
    }

    /***
     * Method used to check if user is already authenticated or not.
     *
     * @return true if user is authenticated, false otherwise.
     */
    public boolean isAuthenticated() {
        // Needs a non-empty token and a server id other than -1. For example, token "abc" with id
        // -1, the value loginFromUserData uses when the id key is absent, still counts as logged
        // out.
        if ((mToken == null) || mToken.isEmpty() || mLoggedUser == null) {
            return false;
        }

        return mLoggedUser.getUserServerId() != -1;
    }

    /***
     * Method used to obtain current authenticated user in the form of instance of User model.
     * Ths is only an copy of necessary user data, authentication information is excluded.
     * If user is not authenticated then null will be returned.
     *
     * @return the authenticated user.
     */
    public User getUser() {
        // Only name, remote photo, username and server id are copied into a new User, so changing
        // it does not alter the logged user.
        User user = new User();
        if (!isAuthenticated()) {
            return null;
        }

        user.setName(mLoggedUser.getName());
        user.setRemotePhotoUrl(mLoggedUser.getRemotePhotoUrl());
        user.setUsername(mLoggedUser.getUserName());
        user.setServerId(mLoggedUser.getUserServerId());

        return user;
    }

    /**
     * Method called when an user logged in.
     * */
    @Override
    public void onLoggedIn(String token, long userId, String email) throws UserAuthInitException {
        // The throw leaves the method before the token, the user or the fetches below are touched.
        if (mAuthenticationAppListener == null) {
            throw new UserAuthInitException();
        } else {
            mToken = token;

            setLoggedUser(userId, email, null, null, null, null, null, null, false, false);

            // Local state is set before the app listener runs, so the listener can already read
            // the new token and user through getInstance.
            mAuthenticationAppListener.onLoggedIn(token, userId, email);
        }

        // fetch settings after login
        SettingsUtils.INSTANCE.saveRemoteSettingsInSharedPrefs();
        // fetch unlocked after login
        UnlockSyncDataProvider.INSTANCE.fetchUnlockedItems();
    }

    /**
     * Full-profile variant used by loginFromUserData, with the same order of steps and the same
     * exception as the short form.
     */
    @Override
    public void onLoggedIn(String token, long userId, String email, String name, String photo, String birthday,
                           String gender, String username, String phone, boolean verifiedPhone,
                           boolean verifiedEmail) throws UserAuthInitException {
        if (mAuthenticationAppListener == null) {
            throw new UserAuthInitException();
        } else {
            mToken = token;

            setLoggedUser(userId, email, name, photo, birthday, gender, username, phone, verifiedPhone, verifiedEmail);

            mAuthenticationAppListener.onLoggedIn(token, userId, email, name, photo, birthday,
                    gender, username, phone, verifiedPhone, verifiedEmail);
        }

        // fetch settings after login
        SettingsUtils.INSTANCE.saveRemoteSettingsInSharedPrefs();
        // fetch unlocked after login
        UnlockSyncDataProvider.INSTANCE.fetchUnlockedItems();
    }

    /**
     * Method called when an user logged out.
     */
    @Override
    public void onLoggedOut() throws UserAuthInitException {
        // Without an app listener it throws before clearing anything, so the token, the user and
        // the caches are all kept.
        if (mAuthenticationAppListener == null) {
            throw new UserAuthInitException();
        } else {
            if (mLoggedUser != null) {
                mLoggedUser.clean();
            }
            // An empty token alone makes isAuthenticated return false, whatever clean leaves in
            // the user record.
            mToken = "";

            mAuthenticationAppListener.onLoggedOut();
        }

        // clear cached menu filters
        RecyclerUtils.getInstance().deleteAllCacheData();
        // remove unlocked items
        UnlockUtils.INSTANCE.clearAllUnlockedItems();
    }

    /**
     * Used by core to comunicate with apps when a new device token was registered.
     *
     * @param deviceToken - new device token.
     */
    @Override
    public void onDeviceTokenRegister(String deviceToken) throws UserAuthInitException {
        // The token is stored before the app is told, and nothing is stored when the listener is
        // missing.
        if (mDeviceTokenRegisterListener == null) {
            throw new UserAuthInitException();
        } else {
            mDeviceToken = deviceToken;

            mDeviceTokenRegisterListener.onDeviceTokenRegister(deviceToken);
        }
    }

    @Override
    public void onDeviceTokenReset() throws UserAuthInitException {
        if (mDeviceTokenRegisterListener == null) {
            throw new UserAuthInitException();
        } else {
            // Reset to an empty string, matching the field's starting value.
            mDeviceToken = "";

            mDeviceTokenRegisterListener.onDeviceTokenReset();
        }
    }

    /**
     * Method used to save the facebook friends of logged in user.
     */
    public void saveFbFriends(HashMap<String, String> params) {
        // Success is judged by the shared FacebookUserParser's own status, not by the callback
        // alone. The event's value list is cleared before posting, so subscribers receive
        // REFRESH_FRIENDS_LIST with no values left from earlier posts.
        GenericCallback<String> callback = new GenericCallback<String>() {
            @Override
            public void success(String result) {
                FacebookUserParser parser = FacebookUserParser.getInstance();
                parser.parse(result);
                if (parser.isSuccess()) {
                    android.util.Log.d(UserAuth.TAG + " save fb list", "ok!");    // NON-NLS
                    Event.REFRESH_FRIENDS_LIST.getValues().clear();
                    BusProvider.getBus().post(Event.REFRESH_FRIENDS_LIST);
                }
            }

            @Override
            public void failure(Exception ex) {
                // String.valueOf turns a null message into the text "null". The error is only
                // logged, so the caller gets no signal of the failure.
                android.util.Log.e("fb-flist", String.valueOf(ex.getMessage()));   // NON-NLS
                ex.printStackTrace();
            }
        };

        Api.getInstance().saveFbFriends(params, callback);
    }

    /**
     * Method used to save username.
     * */
    public void saveUsername(String username) {
        // Before init this does nothing at all.
        if (mUserSharedPrefs != null) {
            mUserSharedPrefs.saveUsername(username);
        }
    }

    /**
     * Method used to save user location to external server.
     * */
    public void saveLocation(@NonNull final AccurateLocation location,
                             @Nullable final GenericCallback<ApiBaseResponse> callback) {
        // runs in background
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                // AsyncTask.execute runs this on a background executor, so the provider call stays
                // off the caller's thread; the callback may be null.
                UserSyncDataProvider.INSTANCE.saveUserLocation(location, callback);
            }
        });
    }

    /**
     * This and the next three phone helpers call mUserSharedPrefs without a null check.
     */
    public String getLastSetPhoneNumber() {
        return mUserSharedPrefs.getPhoneNumber();
    }

    public String getLastSetPhonePrefix() {
        return mUserSharedPrefs.getPhonePrefix();
    }

    public void savePhoneNumber(String phoneNumber) {
        mUserSharedPrefs.savePhoneNumber(phoneNumber);
    }

    public void savePhonePrefix(String phonePrefix) {
        mUserSharedPrefs.savePhonePrefix(phonePrefix);
    }

    /**
     * Method used to login an user.
     * */
    public void loginFromUserData(HashMap<String, String> userData,
                                           @Nullable LoginView loginView) {
        // A null map does nothing and does not notify loginView. The id is parsed outside the try,
        // so a missing key gives -1, but a non-numeric value throws NumberFormatException out of
        // this method. An empty id, which AuthenticationParser stores when the response lacks one,
        // is such a value.
        if (userData != null) {
            String userId = userData.get(TAG_USER_ID);
            long id = Long.valueOf(userId == null ? "-1" : userId);
            String userToken = userData.get(TAG_USER_TOKEN);
            String userEmail = userData.get(TAG_USER_EMAIL);
            String name = userData.get(TAG_NAME);
            String userPhoto = userData.get(TAG_USER_PHOTO_URL);
            String userBirthday = userData.get(TAG_USER_BIRTHDAY);
            String userGender = userData.get(TAG_USER_GENDER);
            String username = userData.get(TAG_USER_NAME);
            String userPhone = userData.get(TAG_USER_PHONE);
            String verifiedPhone = userData.get(UserAuth.TAG_VERIFIED_PHONE);
            // A missing flag becomes "false". Boolean.valueOf gives true only for the text "true"
            // in any letter case, so "1" yields false.
            verifiedPhone = verifiedPhone == null ? "false" : userData.get(UserAuth.TAG_VERIFIED_PHONE);
            boolean isPhoneVerified = Boolean.valueOf(verifiedPhone);
            String verifiedEmail = userData.get(UserAuth.TAG_VERIFIED_EMAIL);
            verifiedEmail = verifiedEmail != null ? userData.get(UserAuth.TAG_VERIFIED_EMAIL) : "false";
            boolean isEmailVerified = Boolean.valueOf(verifiedEmail);

            try {
                // On success loginView gets true and the map's "message" entry, which is null when
                // absent. The parser map from getData holds no such entry.
                UserAuth.getInstance().onLoggedIn(userToken, id, userEmail, name, userPhoto, userBirthday,
                        userGender, username, userPhone, isPhoneVerified, isEmailVerified);
                String loginMessage = userData.get("message");
                if (loginView != null) {
                    loginView.loginResult(true, loginMessage);
                }
            } catch (UserAuth.UserAuthInitException e) {
                e.printStackTrace();

                String loginMessage = userData.get("message");
                if (loginView != null) {
                    loginView.loginResult(false, loginMessage);
                }
            }
        }
    }

    /**
     * Keeps the current server id and token but replaces every other text field. A key missing
     * from the map therefore clears that field to an empty string instead of keeping its old
     * value; for example, a map without "phone" leaves the phone empty.
     */
    public void updateUserData(HashMap<String, String> userData) {
        if (userData != null) {
            String userEmail = userData.get(TAG_USER_EMAIL);
            String name = userData.get(TAG_NAME);
            String userPhoto = userData.get(TAG_USER_PHOTO_URL);
            String userBirthday = userData.get(TAG_USER_BIRTHDAY);
            String userGender = userData.get(TAG_USER_GENDER);
            String username = userData.get(TAG_USER_NAME);
            String userPhone = userData.get(TAG_USER_PHONE);
            String verifiedPhone = userData.get(UserAuth.TAG_VERIFIED_PHONE);
            verifiedPhone = verifiedPhone == null ? "false" : userData.get(UserAuth.TAG_VERIFIED_PHONE);
            boolean isPhoneVerified = Boolean.valueOf(verifiedPhone);
            String verifiedEmail = userData.get(UserAuth.TAG_VERIFIED_EMAIL);
            verifiedEmail = verifiedEmail != null ? userData.get(UserAuth.TAG_VERIFIED_EMAIL) : "false";
            boolean isEmailVerified = Boolean.valueOf(verifiedEmail);

            setLoggedUser(mLoggedUser.getUserServerId(), userEmail, name, userPhoto, userBirthday, userGender,
                    username, userPhone, isPhoneVerified, isEmailVerified);

            // Receives the raw map values, nulls included, while LoggedUser stores empty strings
            // in their place.
            onUserDataChanged.updateUser(userEmail, name, userPhoto, userBirthday, userGender,
                    username, userPhone, isPhoneVerified, isEmailVerified);

            // Posted last, so subscribers see both the updated LoggedUser and the listener's
            // changes.
            BusProvider.getBus().post(Event.UPDATE_USER);
        }
    }

    /**
     * Checked exception thrown by the forwarding methods when init has not supplied the needed
     * listener; it carries no message.
     */
    public static class UserAuthInitException extends Exception {
    }
}
