/*
 * Robolectric tests of the profile screen opened from the conversations menu. person signs a
 * number in and completes its setup directly through ProfileSyncDataProvider, waiting until the
 * callback stores a status or failure text. open waits until ProfileFragment shows the loaded
 * name, and save waits for the save button to be visible before clicking it. Edits are checked
 * against the logged user and against the server copy, which is read back with a fresh phoneLogin.
 * Validation is checked by waiting on each TextInputLayout's error text. Calling person twice
 * leaves the later number signed in.
 */
package com.renroria.profile;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.design.widget.TextInputLayout;
import android.view.View;

import com.core.base.providers.remote.ProfileSyncDataProvider;
import com.core.base.utils.api.NetworkUtils;
import com.core.base.utils.api.GenericCallback;
import com.core.base.utils.auth.UserAuth;
import com.renroria.R;
import com.renroria.conversations.activities.ConversationsActivity;
import com.renroria.profile.activities.ProfileActivity;
import com.renroria.profile.fragments.ProfileFragment;
import com.renroria.testing.AppTestCase;
import com.renroria.testing.TestSupport;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.HashMap;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ProfileTest extends AppTestCase {

    /** Signs a person in with an account already set up through the app's own provider. */
    private static void person(String number, String name, String username) throws Exception {
        TestSupport.signIn("40", number);
        // Holds the outcome: the status on success or the exception text on failure. A failure
        // then shows up in the assertion message instead of as a timeout.
        AtomicReference<String> status = new AtomicReference<>();
        // Only name and username are given. The four other optional arguments are null.
        ProfileSyncDataProvider.INSTANCE.saveAccountSetup(UserAuth.getInstance().getToken(), name, username,
                null, null, null, null, new GenericCallback<HashMap<String, String>>() {
                    public void success(HashMap<String, String> result) {
                        status.set(result.get("status"));
                    }

                    public void failure(Exception e) {
                        status.set(e.toString());
                    }
                });
        TestSupport.await(() -> status.get() != null);
        assertEquals("success", status.get());
    }

    private static ProfileFragment open(ProfileActivity activity, String name) {
        ProfileFragment fragment = (ProfileFragment) activity.getSupportFragmentManager().findFragmentByTag(ProfileFragment.TAG);
        // The name field fills asynchronously, so seeing the expected name means the profile has
        // loaded into the fragment.
        TestSupport.await(() -> name.equals(fragment.getNameInput().getText().toString()));
        return fragment;
    }

    private static void save(ProfileFragment fragment) {
        TestSupport.await(() -> fragment.getSave().getVisibility() == View.VISIBLE);
        fragment.getSave().performClick();
    }

    private static void awaitError(TextInputLayout input, String error) {
        // String.valueOf turns a missing error into the text "null". That never equals the
        // expected message, so the wait keeps going until the error is set.
        TestSupport.await(() -> error.equals(String.valueOf(input.getError())));
    }

    @Test
    public void conversationsMenuOpensTheProfileWhichSavesEdits() throws Exception {
        person("745000001", "Bea", "bea_profile");
        ConversationsActivity conversations = Robolectric.buildActivity(ConversationsActivity.class, new Intent()).setup().get();
        // The profile menu item starts ProfileActivity with a plain startActivity, and its intent
        // is then used to build the screen.
        shadowOf(conversations).clickMenuItem(R.id.action_profile);
        Intent intent = shadowOf(conversations).getNextStartedActivity();
        assertEquals(ProfileActivity.class.getName(), intent.getComponent().getClassName());

        ProfileFragment fragment = open(Robolectric.buildActivity(ProfileActivity.class, intent).setup().get(), "Bea");
        assertEquals("bea_profile", fragment.getUserName().getText().toString());
        fragment.getNameInput().setText("Bea Renamed");
        fragment.getEmailInput().setText("bea@example.com");
        fragment.getBirthdayInput().performClick();
        // DatePicker months are zero-based, so (1990, 0, 5) is January 5. After confirming, the
        // input shows it as 1990-01-05.
        fragment.getDatePicker().updateDate(1990, 0, 5);
        fragment.getDatePicker().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.await(() -> "1990-01-05".equals(fragment.getBirthdayInput().getText().toString()));
        save(fragment);
        // Waits for the logged user to take the new name, which confirms the save finished
        // locally.
        TestSupport.await(() -> "Bea Renamed".equals(UserAuth.getInstance().getLoggedUser().getName()));
        // A new phone login reads the server's copy, showing that email and birthday were stored
        // remotely as well.
        HashMap<String, String> server = TestSupport.phoneLogin("40", "745000001").getUserData();
        assertEquals("bea@example.com", server.get("email"));
        assertEquals("1990-01-05", server.get("birthday"));
    }

    @Test
    public void nameUsernameAndPhoneAreValidated() throws Exception {
        // Eve is created first so her number and username already exist as taken values. Cid signs
        // in second and stays the logged user.
        person("745000003", "Eve", "eve_profile");
        person("745000002", "Cid", "cid_profile");
        ProfileActivity activity = Robolectric.buildActivity(ProfileActivity.class, new Intent()).setup().get();
        ProfileFragment fragment = open(activity, "Cid");

        // an empty name and an empty email are refused before any request, each with its message
        fragment.getNameInput().setText("");
        fragment.getEmailInput().setText("");
        save(fragment);
        awaitError(fragment.getNameInputWrapper(),
                activity.getString(R.string.input_required, activity.getString(R.string.name_input)));
        awaitError(fragment.getEmailInputWrapper(),
                activity.getString(R.string.input_required, activity.getString(R.string.email_input)));
        // The server still has the old name, which shows the empty fields stopped the save before
        // any request.
        assertEquals("Cid", TestSupport.phoneLogin("40", "745000002").getUserData().get("name"));

        // another account's number: the server's message shows on the phone field, the others clear
        fragment.getNameInput().setText("Cid");
        fragment.getEmailInput().setText("cid@example.com");
        // Eve's number in international form, with the 40 country prefix.
        fragment.getPhoneInput().setText("+40745000003");
        save(fragment);
        awaitError(fragment.getPhoneInputWrapper(), "This phone number belongs to another account.");
        // The refused change leaves the logged user's phone unchanged.
        assertEquals("+40745000002", UserAuth.getInstance().getLoggedUser().getPhone());
        assertNull(fragment.getNameInputWrapper().getError());
        assertNull(fragment.getEmailInputWrapper().getError());

        // username dialog: the same name, then a taken one, then a new one
        activity.findViewById(R.id.user_name_wrapper).performClick();
        AlertDialog dialog = fragment.getChangeUsernameDialog();
        // Confirming the unchanged username is refused with the input_change_data message,
        // formatted with the username label.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        awaitError(fragment.getUserNameInputWrapper(),
                activity.getString(R.string.input_change_data, activity.getString(R.string.user_name_input)));
        fragment.getUserNameInput().setText("eve_profile");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        awaitError(fragment.getUserNameInputWrapper(), "This username is already taken.");
        fragment.getUserNameInput().setText("cid_new");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The dialog closes only after a successful change. Then both the header and the logged
        // user show the new username.
        TestSupport.await(() -> !dialog.isShowing());
        assertEquals("cid_new", fragment.getUserName().getText().toString());
        assertEquals("cid_new", UserAuth.getInstance().getLoggedUser().getUserName());
    }

    @Test
    public void aUsernameThatWasNotSavedKeepsTheDialogAndTheHeader() throws Exception {
        person("745022001", "Dan", "dan_profile");
        ProfileActivity activity = Robolectric.buildActivity(ProfileActivity.class, new Intent()).setup().get();
        ProfileFragment fragment = open(activity, "Dan");
        activity.findViewById(R.id.user_name_wrapper).performClick();
        fragment.getUserNameInput().setText("dan_offline");
        // The network is cut after the new username is typed, so only the confirm request runs
        // offline.
        NetworkUtils.INSTANCE.connectionStatusChanged(NetworkUtils.NetworksStatus.NO_CONNECTION);
        fragment.getChangeUsernameDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.await(() -> true);
        // A failed change leaves the dialog open and the header on the saved username.
        assertTrue(fragment.getChangeUsernameDialog().isShowing());
        assertEquals("dan_profile", fragment.getUserName().getText().toString());
    }
}
