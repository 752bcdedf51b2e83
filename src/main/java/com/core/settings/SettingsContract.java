/*
 * Declares the settings screen's contract: ViewActions is what a presenter implements for screen
 * requests, and View is the set of callbacks that presenter makes back, on top of the auth view's
 * own.
 */
package com.core.settings;

import com.core.base.utils.auth.BaseAuthView;

import java.util.HashMap;

public class SettingsContract {

    public interface ViewActions {

        void showSettings(HashMap<String, Boolean> settings);

        void showRemoteSettings();

        void openLogoutDialog();

        void logout();

        void saveSettings(HashMap<String, Boolean> settings);

        void openTermsAndCond();

        void openPrivacyPolicy();

        void openSupport();
    }

    public interface View extends BaseAuthView {

        void showSettings(HashMap<String, Boolean> settings);

        void showLogoutDialog();

        void showLogoutSuccess();

        /**
         * Writes one setting; the presenter calls it once per key before showAfterSettingsSaved.
         */
        void saveSettingIntoSharedPrefs(String key, boolean flag);

        void showAfterSettingsSaved(boolean saved);

        void showTermsAndCond();

        void showPrivacyPolicy();

        void showSupport();

    }

}
