/*
 * Sets up process-wide services at app start and connects the shared core library to this app's
 * storage. onCreate records the application context first, sets the API base parameters, binds the
 * data providers to their database helpers, and gives UserAuth listeners that keep user and device
 * data in SharedPrefs. It then restores the saved user into UserAuth. As the last step it asks for
 * a token renewal when a user is authenticated but no device token is stored. onTerminate clears
 * the context and unbinds the providers.
 */
package com.renroria;

import android.app.Application;
import android.content.Context;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import com.core.base.database.SyncDataUtils;
import com.core.base.database.models.AudioMessage;
import com.core.base.database.models.Conversation;
import com.core.base.interfaces.FetchAudioMessageFileListener;
import com.core.base.providers.local.AudioMessageDataProvider;
import com.core.base.providers.local.AudioMessageStatusDataProvider;
import com.core.base.providers.local.ConversationDataProvider;
import com.core.base.providers.local.ConversationUserRelationshipDataProvider;
import com.core.base.providers.local.UserDataProvider;
import com.core.base.utils.ApplicationContextProvider;
import com.core.base.utils.CustomSharedPrefs;
import com.core.base.utils.RecyclerUtils;
import com.core.base.utils.SettingsSharedPrefs;
import com.core.base.utils.SettingsUtils;
import com.core.base.utils.api.Api;
import com.core.base.utils.api.AppCallsListener;
import com.core.base.utils.api.NetworkUtils;
import com.core.base.utils.auth.OnAuthenticationListener;
import com.core.base.utils.auth.OnDeviceTokenRegisterListener;
import com.core.base.utils.auth.OnUserDataChanged;
import com.core.base.utils.auth.UserAuth;
import com.core.base.utils.auth.UserSharedPrefs;
import com.core.base.utils.iap.InAppPurchaseHelper;
import com.crashlytics.android.Crashlytics;
import com.facebook.FacebookSdk;
import com.vanniktech.emoji.EmojiManager;
import com.vanniktech.emoji.one.EmojiOneProvider;
import com.renroria.base.preferences.SharedPrefs;
import com.renroria.base.utils.CustomSharedPrefsImplementation;
import com.renroria.base.utils.JobSchedulerUtils;
import com.renroria.base.utils.Tracker;
import com.renroria.base.utils.audio.AudioFileHelperManager;
import com.renroria.base.utils.authentification.AuthenticationUtils;
import com.renroria.base.utils.network.NetworkChangeReceiver;
import com.renroria.base.utils.network.NetworkChangeUtils;
import com.renroria.data.audio_message.AudioMessageDbHelper;
import com.renroria.data.audio_message_status.AudioMessageStatusDbHelper;
import com.renroria.data.conversation_user_relationship.ConversationUserRelationshipDbHelper;
import com.renroria.data.conversations.ConversationsDbHelper;
import com.renroria.data.users.UsersDbHelper;

import io.fabric.sdk.android.Fabric;

import java.io.File;
import java.util.HashMap;
import java.util.Set;
import java.util.TimeZone;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class RenroRiaApp extends Application implements ApplicationContextProvider.OnApplicationContextProviderListener {

    /**
     * Static so code without a Context can reach it; null before onCreate runs and again after
     * onTerminate.
     */
    private static Context mAppContext;
    private OnAuthenticationListener mOnAuthenticationListener;
    private OnDeviceTokenRegisterListener mOnDeviceTokenRegisterListener;
    private UserSharedPrefs mUserSharedPrefs;
    private SettingsSharedPrefs mSettingsSharedPrefs;
    private OnUserDataChanged onUserDataChangeListener;
    private AppCallsListener mAppCallsListener;
    private NetworkChangeReceiver mNetworkChangeReceiver;

    @Override
    public void onCreate() {
        super.onCreate();

        // Must come before the later steps that pass getAppContext(), such as InAppPurchaseHelper
        // and JobSchedulerUtils, which would otherwise receive null.
        mAppContext = getApplicationContext();

        ApplicationContextProvider.INSTANCE.init(this);

        Tracker.INSTANCE.initTracker(mAppContext);

        Fabric.with(this, new Crashlytics());

        // Runs early so Api already has its listener when the later setup steps run.
        initAppCallsListener();

        FacebookSdk.sdkInitialize(getApplicationContext());

        // Providers get their database helpers before sync and auth are set up.
        initDataProviders();

        initSyncDataUtils();

        initNetworkStatus();

        // Also restores the stored user, so renewTokenIfNeeded below sees the right authentication
        // state.
        initUserAuth();

        initRecyclerUtils();

        // Must come before renewTokenIfNeeded, which reads the implementation installed here.
        initCustomSharedPrefs();

        InAppPurchaseHelper.Companion.initInAppPurchaseHelper(RenroRiaApp.getAppContext());

        // Install emoji support
        EmojiManager.install(new EmojiOneProvider());

        // Schedule background job
        JobSchedulerUtils.INSTANCE.scheduleJob(RenroRiaApp.getAppContext());

        // Kept last because it needs UserAuth restored and CustomSharedPrefs initialised.
        renewTokenIfNeeded();

    }

    @Nullable
    @Override
    public Context context() {
        // Uses the live application context rather than the static field, which onTerminate sets
        // to null.
        return getApplicationContext();
    }

    public static Context getAppContext() {
        return mAppContext;
    }

    private void initCustomSharedPrefs() {
        CustomSharedPrefs.getInstance().init(new CustomSharedPrefsImplementation());
    }

    private void initRecyclerUtils() {
        // Lets RecyclerUtils delete audio files without knowing where they are kept.
        // AudioFileHelperManager finds a message file from its sub-directory plus local file name,
        // and a conversation from its directory.
        RecyclerUtils.getInstance().init(new RecyclerUtils.OnRecyclerListener() {

            @Override
            public void deleteAppDir() {
                AudioFileHelperManager.getInstance().removeAppDir();
            }

            @Override
            public void deleteMessageFile(@NotNull AudioMessage message) {
                AudioFileHelperManager.getInstance()
                        .removeFile(message.getSubDir(), message.getRecordLocalFileName());
            }

            @Override
            public void deleteConversationDir(@NotNull Conversation conversation) {
                AudioFileHelperManager.getInstance()
                        .removeConversationDir(conversation.getDir());
            }

        });
    }

    private void initSyncDataUtils() {
        SyncDataUtils.INSTANCE.registerToBus();

        // Lets SyncDataUtils get a message's local audio file through AudioFileHelperManager; the
        // result may be null.
        SyncDataUtils.INSTANCE.setOnFetchAudioMessageFileListener(new FetchAudioMessageFileListener() {
            @Nullable
            @Override
            public File fetchAudioMessageFile(@NotNull AudioMessage message) {
                return AudioFileHelperManager.getInstance().getAudioStreamFile(message.getSubDir(), message.getRecordLocalFileName());
            }
        });
    }

    private void initNetworkStatus() {
        // Pushes the current status once, so NetworkUtils has a value before the first
        // connectivity broadcast reaches the receiver registered below.
        NetworkUtils.INSTANCE.connectionStatusChanged(
                NetworkChangeUtils.INSTANCE.getStatus(getApplicationContext())
        );

        mNetworkChangeReceiver = new NetworkChangeReceiver();
        registerReceiver(mNetworkChangeReceiver, new IntentFilter(
                ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        // After this getAppContext returns null, while context() still works because it asks the
        // framework.
        mAppContext = null;
        unsetDataProviders();
    }

    /**
     * Each core data provider is bound to the app's database helper for its data;
     * unsetDataProviders undoes these same five bindings.
     */
    private void initDataProviders() {
        ConversationDataProvider.getInstance().setupLocalDataProvider(ConversationsDbHelper.getInstance());
        AudioMessageDataProvider.getInstance().setupLocalDataProvider(AudioMessageDbHelper.getInstance());
        UserDataProvider.getInstance().setupLocalDataProvider(UsersDbHelper.getInstance());
        ConversationUserRelationshipDataProvider.getInstance().setupLocalDataProvider(ConversationUserRelationshipDbHelper.getInstance());
        AudioMessageStatusDataProvider.getInstance().setupLocalDataProvider(AudioMessageStatusDbHelper.AudioMessageStatusDbHelperProvider.INSTANCE.getAudioMessageStatusDbInstance());
    }

    private void unsetDataProviders() {
        ConversationDataProvider.getInstance().unsetLocalDataProvider();
        AudioMessageDataProvider.getInstance().unsetLocalDataProvider();
        UserDataProvider.getInstance().unsetLocalDataProvider();
        ConversationUserRelationshipDataProvider.getInstance().unsetLocalDataProvider();
        AudioMessageStatusDataProvider.getInstance().unsetLocalDataProvider();
    }

    private void initAppCallsListener() {
        // Guarded so a repeated call keeps the first listener and does not set a new one on Api.
        if (mAppCallsListener == null) {
            mAppCallsListener = new AppCallsListener() {

                @Override
                public boolean isDebug() {
                    return false;
                }

                @Override
                public HashMap<String, String> getApiCallBaseParams() {
                    // A new map is built on every call, so each request gets the current default
                    // time zone, and a caller changing its map does not affect later requests.
                    HashMap<String, String> params = new HashMap<>();
                    params.put("version", "1.3.10");
                    // The zone ID, for example "Europe/Berlin", whatever the device locale.
                    params.put("time_zone", TimeZone.getDefault().getID());
                    return params;
                }
            };
            Api.getInstance().setAppCallsListener(mAppCallsListener);
        }
    }

    private void initUserAuth() {
        // Each listener below is created only while still null, so calling initUserAuth again
        // reuses the same objects when they are passed to UserAuth.
        if (mOnAuthenticationListener == null) {
            mOnAuthenticationListener = new OnAuthenticationListener() {
                @Override
                public void onLoggedIn(String userToken, long id, String email) throws UserAuth.UserAuthInitException {
                    SharedPrefs.getInstance(getApplicationContext()).putString("user_token", userToken);
                    SharedPrefs.getInstance(getApplicationContext()).putLong("id", id);
                    SharedPrefs.getInstance(getApplicationContext()).putString("email", email);
                    AuthenticationUtils.renewToken(getAppContext());
                }

                @Override
                public void onLoggedIn(String userToken, long id, String email, String name, String photo, String birthday, String gender, String username, String phone, boolean verifiedPhone, boolean verifiedEmail) throws UserAuth.UserAuthInitException {
                    SharedPrefs.getInstance(getApplicationContext()).putString("user_token", userToken);
                    SharedPrefs.getInstance(getApplicationContext()).putLong("id", id);
                    SharedPrefs.getInstance(getApplicationContext()).putString("email", email);
                    SharedPrefs.getInstance(getApplicationContext()).putString("name", name);
                    SharedPrefs.getInstance(getApplicationContext()).putString("photo", photo);
                    SharedPrefs.getInstance(getApplicationContext()).putString("birthday", birthday);
                    SharedPrefs.getInstance(getApplicationContext()).putString("gender", gender);
                    SharedPrefs.getInstance(getApplicationContext()).putString("username", username);
                    SharedPrefs.getInstance(getApplicationContext()).putString("phone", phone);
                    SharedPrefs.getInstance(getApplicationContext()).putBoolean("verified_phone", verifiedPhone);
                    SharedPrefs.getInstance(getApplicationContext()).putBoolean("verified_email", verifiedEmail);
                    AuthenticationUtils.getFBFriendsList();
                    AuthenticationUtils.renewToken(getAppContext());
                }

                @Override
                public void onLoggedOut() throws UserAuth.UserAuthInitException {
                    SharedPrefs.getInstance(getApplicationContext()).removePref("id");
                    SharedPrefs.getInstance(getApplicationContext()).removePref("user_token");
                    SharedPrefs.getInstance(getApplicationContext()).removePref("email");
                    SharedPrefs.getInstance(getApplicationContext()).removePref("name");
                    SharedPrefs.getInstance(getApplicationContext()).removePref("photo");
                    SharedPrefs.getInstance(getApplicationContext()).removePref("local_photo");
                    SharedPrefs.getInstance(getApplicationContext()).removePref("birthday");
                    SharedPrefs.getInstance(getApplicationContext()).removePref("gender");
                    SharedPrefs.getInstance(getApplicationContext()).removePref("username");
                    SharedPrefs.getInstance(getApplicationContext()).removePref("phone");
                    SharedPrefs.getInstance(getApplicationContext()).removePref("verified_phone");
                    SharedPrefs.getInstance(getApplicationContext()).removePref("verified_email");
                }
            };
        }

        if (mOnDeviceTokenRegisterListener == null) {
            mOnDeviceTokenRegisterListener = new OnDeviceTokenRegisterListener() {
                @Override
                public void onDeviceTokenRegister(String token) {
                    // Stored apart from the user keys, so logout leaves it; only
                    // onDeviceTokenReset removes it.
                    SharedPrefs.getInstance(getApplicationContext()).putString("device_token", token);
                }

                @Override
                public void onDeviceTokenReset() {
                    SharedPrefs.getInstance(getApplicationContext()).removePref("device_token");
                }
            };
        }

        if (mUserSharedPrefs == null) {
            // Each getter returns an empty string for a key that was never stored, so callers
            // always get a non-null String.
            mUserSharedPrefs = new UserSharedPrefs() {

                @Override
                public void saveUsername(@NotNull String username) {
                    SharedPrefs.getInstance(RenroRiaApp.this).putString("username", username);
                }

                @NotNull
                @Override
                public String getPhoneNumber() {
                    return SharedPrefs.getInstance(RenroRiaApp.this).getString("phone", "");
                }

                @Override
                public void savePhoneNumber(@NotNull String phone) {
                    SharedPrefs.getInstance(RenroRiaApp.this).putString("phone", phone);
                }

                @Override
                public void saveVerificationPhoneId(@NotNull String verificationPhoneId) {
                    SharedPrefs.getInstance(RenroRiaApp.this).putString("verification_id", verificationPhoneId);
                }

                @NotNull
                @Override
                public String getVerificationPhoneId() {
                    return SharedPrefs.getInstance(RenroRiaApp.this).getString("verification_id", "");
                }

                @NotNull
                @Override
                public String getPhonePrefix() {
                    return SharedPrefs.getInstance(RenroRiaApp.this).getString("phone_prefix", "");
                }

                @Override
                public void savePhonePrefix(@NotNull String phonePrefix) {
                    SharedPrefs.getInstance(RenroRiaApp.this).putString("phone_prefix", phonePrefix);
                }

            };
        }

        if (mSettingsSharedPrefs == null) {
            mSettingsSharedPrefs = new SettingsSharedPrefs() {

                @Override
                public void saveSettings(@NotNull HashMap<String, Boolean> settings) {
                    // Each setting is stored as a boolean under its own key in the same
                    // SharedPrefs store as the user data; keys missing from the map keep their old
                    // values.
                    Set<String> keySet = settings.keySet();
                    for (String key : keySet) {
                        SharedPrefs.getInstance(getAppContext()).putBoolean(key, settings.get(key));
                    }
                }

            };
        }

        if (onUserDataChangeListener == null) {
            onUserDataChangeListener = new OnUserDataChanged() {

                @Override
                public void updateUser(@Nullable String email,
                                       @Nullable String name,
                                       @Nullable String photo,
                                       @Nullable String birthday,
                                       @Nullable String gender,
                                       @Nullable String username,
                                       @Nullable String phone,
                                       @Nullable Boolean verifiedPhone,
                                       @Nullable Boolean verifiedEmail) {
                    // Only non-null arguments overwrite stored values; for example a call with a
                    // new name and null for everything else changes the name and leaves email,
                    // phone and the rest as they were.
                    if (email != null) {
                        SharedPrefs.getInstance(getApplicationContext()).putString("email", email);
                    }
                    if (name != null) {
                        SharedPrefs.getInstance(getApplicationContext()).putString("name", name);
                    }
                    if (photo != null) {
                        SharedPrefs.getInstance(getApplicationContext()).putString("photo", photo);
                    }
                    if (birthday != null) {
                        SharedPrefs.getInstance(getApplicationContext()).putString("birthday", birthday);
                    }
                    if (gender != null) {
                        SharedPrefs.getInstance(getApplicationContext()).putString("gender", gender);
                    }
                    if (username != null) {
                        SharedPrefs.getInstance(getApplicationContext()).putString("username", username);
                    }
                    if (phone != null) {
                        SharedPrefs.getInstance(getApplicationContext()).putString("phone", phone);
                    }
                    if (verifiedPhone != null) {
                        SharedPrefs.getInstance(getApplicationContext()).putBoolean("verified_phone", verifiedPhone);
                    }
                    if (verifiedEmail != null) {
                        SharedPrefs.getInstance(getApplicationContext()).putBoolean("verified_email", verifiedEmail);
                    }
                }
            };
        }

        // Runs only after all five listeners exist; the stored user is restored last, once
        // UserAuth has been initialised.
        SettingsUtils.INSTANCE.init(mSettingsSharedPrefs);
        UserAuth.getInstance().init(mOnAuthenticationListener, mOnDeviceTokenRegisterListener, mUserSharedPrefs, onUserDataChangeListener);
        setLoggedUserData();
    }

    private void setLoggedUserData() {
        // The defaults mean no stored user: empty strings, -1 for the id and false for both
        // verified flags. After a logout every user key is gone, so UserAuth receives an empty
        // token and id -1, while device_token may still be present.
        String userToken = SharedPrefs.getInstance(this).getString("user_token", "");
        String deviceToken = SharedPrefs.getInstance(this).getString("device_token", "");
        long id = SharedPrefs.getInstance(this).getLong("id", -1L);
        String email = SharedPrefs.getInstance(this).getString("email", "");
        String name = SharedPrefs.getInstance(this).getString("name", "");
        String photo = SharedPrefs.getInstance(this).getString("photo", "");
        String localPhoto = SharedPrefs.getInstance(this).getString("local_photo", "");
        String birthday = SharedPrefs.getInstance(this).getString("birthday", "");
        String gender = SharedPrefs.getInstance(this).getString("gender", "");
        String username = SharedPrefs.getInstance(this).getString("username", "");
        String phone = SharedPrefs.getInstance(this).getString("phone", "");
        boolean verifiedPhone = SharedPrefs.getInstance(this).getBoolean("verified_phone", false);
        boolean verifiedEmail = SharedPrefs.getInstance(this).getBoolean("verified_email", false);
        UserAuth.getInstance().setLoggedData(userToken, deviceToken, id, name, email, photo, localPhoto, birthday, gender, username, phone, verifiedPhone, verifiedEmail);
    }

    private void renewTokenIfNeeded() {
        // Counts as not set when no custom prefs implementation is installed.
        boolean isDeviceTokenSet = CustomSharedPrefs.getInstance().getCustomSharedPrefs() != null
                && CustomSharedPrefs.getInstance().getCustomSharedPrefs().isDeviceTokenSet();

        // Renews only for an authenticated user with no device token; a user who is not logged in,
        // or one with a stored device token, skips it.
        if (UserAuth.getInstance().isAuthenticated() && !isDeviceTokenSet) {
            AuthenticationUtils.renewToken(getAppContext());
        }
    }

}
