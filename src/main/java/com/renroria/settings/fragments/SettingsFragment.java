/*
 * Acts as the view for the SettingsPresenter singleton. It sends user actions to the presenter,
 * and the presenter calls back into the show methods. On init it hands the presenter the four
 * switch values read from SharedPrefs, then asks for the server's values. Each tap on a switch
 * sends the state of every switch. Logout goes through a confirmation dialog, and on success the
 * activity is finished with RESULT_LOGOUT.
 */
package com.renroria.settings.fragments;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.Toast;

import com.core.settings.SettingsContract;
import com.core.settings.SettingsPresenter;
import com.renroria.R;
import com.renroria.base.activities.BaseActivity;
import com.renroria.base.fragments.BaseFragment;
import com.renroria.base.preferences.SharedPrefs;
import com.renroria.base.utils.Tracker;
import com.renroria.base.utils.authentification.AuthenticationUtils;
import com.renroria.webpage.activities.WebPageActivity;

import java.util.HashMap;

/**
 * Settings screen: notification and headphone switches (stored locally and on the server),
 * logout, terms, privacy policy and support. Presenter callbacks can arrive off the main thread,
 * so view updates are posted to the UI thread.
 */
public class SettingsFragment extends BaseFragment implements SettingsContract.View, View.OnClickListener {

    /**
     * SettingsActivity finds the restored fragment by this tag, so both places must use the same
     * value.
     */
    public static final String TAG = "settings_fragment";

    // Setting keys as the server and the local readers of the settings name them, each with the
    // value used while nothing is stored.
    private static final String[] SETTINGS_KEYS = {"friend_request_notification", "new_message_notification",
            "group_message_notification", "headphone_sound"};
    /**
     * Matched to SETTINGS_KEYS by index, so both arrays must keep the same length and order; for
     * example, index 3 pairs "headphone_sound" with false.
     */
    private static final boolean[] SETTINGS_DEFAULTS = {true, true, true, false};

    /**
     * Maps each setting key to its switch. It is filled in init and read by onClick and
     * showSettings.
     */
    private final HashMap<String, SwitchCompat> mSwitches = new HashMap<>();

    @Override
    protected int getFragmentLayout() {
        return R.layout.fragment_settings;
    }

    @Override
    protected void init(View rootView, Bundle savedInstanceState) {
        // Each switch is stored under the key at the same index, so local defaults, saved values
        // and server values all land on the right switch.
        mSwitches.put(SETTINGS_KEYS[0], rootView.findViewById(R.id.friend_request_notification));
        mSwitches.put(SETTINGS_KEYS[1], rootView.findViewById(R.id.new_message_notification));
        mSwitches.put(SETTINGS_KEYS[2], rootView.findViewById(R.id.group_message_notification));
        mSwitches.put(SETTINGS_KEYS[3], rootView.findViewById(R.id.headphone_sound));
        // Click listeners, not checked-change listeners, so only the user's taps save settings and
        // showing settings does not.
        for (SwitchCompat settingSwitch : mSwitches.values()) {
            settingSwitch.setOnClickListener(this);
        }
        rootView.findViewById(R.id.terms).setOnClickListener(this);
        rootView.findViewById(R.id.privacy_policy).setOnClickListener(this);
        rootView.findViewById(R.id.support).setOnClickListener(this);
        rootView.findViewById(R.id.logout).setOnClickListener(this);

        // The stored values are shown first; the server's values replace them when they arrive.
        HashMap<String, Boolean> localSettings = new HashMap<>();
        for (int i = 0; i < SETTINGS_KEYS.length; i++) {
            // A key that has never been stored takes the default at its index, so an unsaved
            // "headphone_sound" shows as off and the three notification switches show as on.
            localSettings.put(SETTINGS_KEYS[i], SharedPrefs.getInstance(getContext()).getBoolean(SETTINGS_KEYS[i], SETTINGS_DEFAULTS[i]));
        }
        // Local values are shown first so the switches have a state before the slower remote call
        // answers.
        SettingsPresenter.getInstance().showSettings(localSettings);
        SettingsPresenter.getInstance().showRemoteSettings();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.terms:
                SettingsPresenter.getInstance().openTermsAndCond();
                break;
            case R.id.privacy_policy:
                SettingsPresenter.getInstance().openPrivacyPolicy();
                break;
            case R.id.support:
                SettingsPresenter.getInstance().openSupport();
                break;
            case R.id.logout:
                SettingsPresenter.getInstance().openLogoutDialog();
                break;
            // Every view that is not one of the four buttons above has this fragment as its
            // listener only because it is a switch.
            default:
                // One of the switches: every switch's state is saved together.
                HashMap<String, Boolean> settings = new HashMap<>();
                // The map always carries all four keys, so a single tap sends the full settings
                // state rather than just the changed value.
                for (String key : mSwitches.keySet()) {
                    settings.put(key, mSwitches.get(key).isChecked());
                }
                SettingsPresenter.getInstance().saveSettings(settings);
        }
    }

    @Override
    protected void attachViewToPresenter(String presenterTag) {
        // The presenter is a shared singleton, so the view is registered under the tag the base
        // fragment passes in and is removed under the same tag.
        SettingsPresenter.getInstance().attachView(this, presenterTag);
    }

    @Override
    protected void detachViewFromPresenter(String presenterTag) {
        SettingsPresenter.getInstance().detachView(presenterTag);
    }

    @Override
    public void showSettings(final HashMap<String, Boolean> settings) {
        // Once the fragment is detached, getActivity() is null and the update is dropped.
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    for (String key : settings.keySet()) {
                        SwitchCompat settingSwitch = mSwitches.get(key);
                        if (settingSwitch != null) {
                            // A key with no matching switch is skipped. The value is unboxed, so
                            // every value in the map must be non-null.
                            settingSwitch.setChecked(settings.get(key));
                        }
                    }
                }
            });
        }
    }

    @Override
    public void showLogoutDialog() {
        if (getContext() != null) {
            // Without a context no dialog is shown. The cancel button has no listener and only
            // dismisses the dialog.
            new AlertDialog.Builder(getContext())
                    .setTitle(R.string.logout_title)
                    .setMessage(R.string.logout_message)
                    .setPositiveButton(R.string.action_logout, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Only the positive button starts the logout; the presenter answers
                            // through showLogoutSuccess.
                            SettingsPresenter.getInstance().logout();
                        }
                    })
                    .setNegativeButton(R.string.action_cancel, null)
                    .show();
        }
    }

    @Override
    public void showLogoutSuccess() {
        // The event is tracked even when the activity is already gone.
        Tracker.trackEvent(Tracker.LOG_OUT);
        // RESULT_LOGOUT tells the screens below that the session has ended.
        if (getActivity() != null) {
            // The result must be set before finish() so that ProfileActivity's onActivityResult
            // receives RESULT_LOGOUT and closes as well.
            getActivity().setResult(BaseActivity.RESULT_LOGOUT);
            getActivity().finish();
        }
    }

    @Override
    public void saveSettingIntoSharedPrefs(String key, boolean flag) {
        // Values are written under the same keys that init reads, so the next time the screen
        // opens it shows them.
        SharedPrefs.getInstance(getContext()).putBoolean(key, flag);
    }

    @Override
    public void showAfterSettingsSaved(final boolean saved) {
        // A false result shows nothing, and a true one shows a short toast on the UI thread.
        if (getActivity() != null && saved) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(getContext(), R.string.settings_saved, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    @Override
    public void showTermsAndCond() {
        openWebPage(getString(R.string.terms_and_conditions), getString(R.string.terms_and_conditions_url));
    }

    @Override
    public void showPrivacyPolicy() {
        openWebPage(getString(R.string.privacy_policy), getString(R.string.privacy_policy_url));
    }

    /**
     * Used by both terms and privacy policy. Each passes a display title and a URL string
     * resource.
     */
    private void openWebPage(String title, String url) {
        // WebPageFragment reads "type" and then the argument that the type names.
        Intent intent = new Intent(getContext(), WebPageActivity.class);
        intent.putExtra("title", title);
        intent.putExtra("type", "url");
        intent.putExtra("url", url);
        startActivity(intent);
    }

    @Override
    public void showSupport() {
        // ACTION_SENDTO with a mailto URI limits the choice to apps that handle mailto. The
        // chooser is titled with the support label.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + getString(R.string.support_email)));
        intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.support_subject));
        startActivity(Intent.createChooser(intent, getString(R.string.support)));
    }

    @Override
    public void showAuthScreen() {
        AuthenticationUtils.startAuthScreen(getActivity());
    }

    @Override
    public void showMessage(final String message) {
        if (getActivity() != null) {
            // Server messages use a long toast, while the saved confirmation above uses a short
            // one.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(getContext(), message, Toast.LENGTH_LONG).show();
                }
            });
        }
    }

    @Override
    public void showMessage(int messageId) {
    }

    @Override
    public void showError(String error) {
    }

    @Override
    public void showError(int errorId) {
    }
}
