/*
 * Presents the settings screen through one shared presenter, which forwards each request to the
 * attached View and does nothing when no view is attached. Remote settings are fetched from the
 * API and read through SettingsParser before being shown. Saving writes each setting through the
 * view, confirms, then hands the map to SettingsSyncDataProvider. Logout goes through UserAuth and
 * reports either success or the error message.
 */
package com.core.settings;

import com.core.base.parsers.SettingsParser;
import com.core.base.providers.remote.SettingsSyncDataProvider;
import com.core.base.utils.api.Api;
import com.core.base.utils.api.GenericCallback;
import com.core.base.utils.auth.AuthPresenter;
import com.core.base.utils.auth.UserAuth;

import java.util.HashMap;
import java.util.Set;

public class SettingsPresenter extends AuthPresenter<SettingsContract.View> implements SettingsContract.ViewActions {

    /**
     * Created on the first getInstance call and held statically, so every attach and detach
     * happens on this one object.
     */
    private static SettingsPresenter mInstance;

    public static SettingsPresenter getInstance() {
        if (mInstance == null) {
            mInstance = new SettingsPresenter();
        }
        return mInstance;
    }

    /**
     * Private so getInstance is the only way to obtain a presenter.
     */
    private SettingsPresenter() {

    }

    @Override
    public void showSettings(HashMap<String, Boolean> settings) {
        if (isViewAttached() && getView() != null) {
            getView().showSettings(settings);
        }
    }

    @Override
    public void showRemoteSettings() {
        // Without a logged-in user no request is sent and the view keeps what it shows.
        if (!UserAuth.getInstance().isAuthenticated()) {
            return;
        }
        GenericCallback callback = new GenericCallback<String>() {

            @Override
            public void success(String response) {
                // parse runs first; isSuccess and getSettings then read from the same parser
                // instance.
                SettingsParser.getInstance().parse(response);
                if (SettingsParser.getInstance().isSuccess()) {
                    HashMap<String, Boolean> settings = SettingsParser.getInstance().getSettings();
                    // An empty map from the server leaves the current settings on screen.
                    if (!settings.isEmpty()) {
                        if (isViewAttached() && getView() != null) {
                            getView().showSettings(settings);
                        }
                    }
                }
            }

            @Override
            public void failure(Exception e) {
                // Failures are only printed; the view is not told.
                if (e != null) {
                    e.printStackTrace();
                }
            }
        };
        // No extra parameters are sent; any base parameters come from the AppCallsListener set in
        // RenroRiaApp.
        Api.getInstance().getSettings(new HashMap<>(), callback);
    }

    @Override
    public void openLogoutDialog() {
        if (isViewAttached() && getView() != null) {
            getView().showLogoutDialog();
        }
    }

    @Override
    public void logout() {
        try {
            // If this throws UserAuthInitException, success is not shown and the exception message
            // goes to the view instead.
            UserAuth.getInstance().onLoggedOut();

            if (isViewAttached() && getView() != null) {
                getView().showLogoutSuccess();
            }
        } catch (UserAuth.UserAuthInitException exception) {
            exception.printStackTrace();
            if (isViewAttached() && getView() != null) {
                getView().showMessage(exception.getMessage());
            }
        }
    }

    @Override
    public void saveSettings(HashMap<String, Boolean> settings) {
        // A null map does nothing, not even the sync.
        if (settings != null) {
            Set<String> keySet = settings.keySet();
            // With no view attached the local writes and the confirmation are skipped, yet the
            // sync below still runs.
            for (String key : keySet) {
                if (isViewAttached() && getView() != null) {
                    getView().saveSettingIntoSharedPrefs(key, settings.get(key));
                }
            }
            if (isViewAttached() && getView() != null) {
                getView().showAfterSettingsSaved(true);
            }
            SettingsSyncDataProvider.getInstance().saveSettings(settings);
        }
    }

    @Override
    public void openTermsAndCond() {
        if (isViewAttached() && getView() != null) {
            getView().showTermsAndCond();
        }
    }

    @Override
    public void openPrivacyPolicy() {
        if (isViewAttached() && getView() != null) {
            getView().showPrivacyPolicy();
        }
    }

    @Override
    public void openSupport() {
        if (isViewAttached() && getView() != null) {
            getView().showSupport();
        }
    }

    @Override
    public void showAuthScreen() {
        if (isViewAttached() && getView() != null) {
            getView().showAuthScreen();
        }
    }

}
