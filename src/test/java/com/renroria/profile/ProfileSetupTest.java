/*
 * Robolectric tests of the first-run profile setup screen. newAccount signs a fresh number in
 * through TestSupport, drops any session and writes the prefs the verification screen leaves
 * behind: setup pending and the user token. Each test then drives ProfileSetupActivity through its
 * views or its presenter. It waits on asynchronous work with TestSupport.await, then checks the
 * activity result, the logged user, the need-setup flag or the visible views. Each test uses a
 * different number.
 */
package com.renroria.profile;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.core.base.utils.CustomSharedPrefs;
import com.core.base.utils.api.NetworkUtils;
import com.core.base.utils.auth.PhoneValidationResponse;
import com.core.base.utils.auth.UserAuth;
import com.core.profile.ProfileSetupPresenter;
import com.renroria.R;
import com.renroria.conversations.activities.ConversationsActivity;
import com.renroria.profile.activities.ProfileSetupActivity;
import com.renroria.testing.AppTestCase;
import com.renroria.testing.TestSupport;
import com.yalantis.ucrop.UCrop;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ProfileSetupTest extends AppTestCase {

    /** A first sign-in with a new number, leaving what the verification screen stores for setup. */
    private static void newAccount(String number) throws Exception {
        // Asserts the server reports this number as an account that still needs setup, which the
        // rest of each test depends on.
        PhoneValidationResponse login = TestSupport.phoneLogin("40", number);
        assertTrue(login.getSetupAccount());
        // Logs out any session active after the login, so the setup screen starts from only the
        // flag and token written below.
        if (UserAuth.getInstance().isAuthenticated()) UserAuth.getInstance().onLoggedOut();
        CustomSharedPrefs.getInstance().getCustomSharedPrefs().setNeedSetup(true);
        // The token is read from the login response's user data, because the session that held it
        // was just dropped.
        CustomSharedPrefs.getInstance().getCustomSharedPrefs().setUserToken(login.getUserData().get("user_token"));
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    @Test
    public void pendingSetupWithPhotoIsDoneBeforeTheConversations() throws Exception {
        newAccount("744000001");
        // With setup pending, the conversations screen starts ProfileSetupActivity for a result.
        // The test takes that started intent and builds the setup activity from it.
        ConversationsActivity conversations = Robolectric.buildActivity(ConversationsActivity.class, new Intent()).setup().get();
        Intent setup = shadowOf(conversations).getNextStartedActivityForResult().intent;
        assertEquals(ProfileSetupActivity.class.getName(), setup.getComponent().getClassName());
        ProfileSetupActivity activity = Robolectric.buildActivity(ProfileSetupActivity.class, setup).setup().get();

        // photo: the picker's image goes to uCrop, whose result is the avatar sent with the setup
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        activity.findViewById(R.id.user_picture).performClick();
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.getAction());
        // Answers the content picker with a file URI. The activity is then expected to start
        // uCrop, which is identified by its request code.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("file:///picked.png")));
        ShadowActivity.IntentForResult crop = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(UCrop.REQUEST_CROP, crop.requestCode);
        Uri cropped = crop.intent.getParcelableExtra(UCrop.EXTRA_OUTPUT_URI);
        // No real crop runs in the test, so a few bytes are written at uCrop's output path to make
        // the cropped file exist before the crop result is delivered.
        Files.write(new File(cropped.getPath()).toPath(), new byte[]{(byte) 0x89, 'P', 'N', 'G'});
        shadowOf(activity).receiveResult(crop.intent, Activity.RESULT_OK, new Intent().putExtra(UCrop.EXTRA_OUTPUT_URI, cropped));

        type(activity, R.id.name_input, "Ana Setup");
        type(activity, R.id.username_input, "ana_setup");
        activity.findViewById(R.id.save).performClick();
        // Saving completes asynchronously, so the result code is only read after the activity has
        // started finishing.
        TestSupport.await(activity::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("Ana Setup", UserAuth.getInstance().getLoggedUser().getName());
        assertEquals("ana_setup", UserAuth.getInstance().getLoggedUser().getUserName());
        // A remote photo URL containing /files/ shows the cropped image was uploaded with the
        // setup.
        assertTrue(UserAuth.getInstance().getLoggedUser().getRemotePhotoUrl().contains("/files/"));
        assertFalse(CustomSharedPrefs.getInstance().getCustomSharedPrefs().getNeedSetup());
    }

    @Test
    public void serverMessagesForNameAndUsernameKeepTheSetupOpen() throws Exception {
        newAccount("744000002");
        // Built from an empty intent, since this test needs only the setup screen and not the
        // conversations redirect.
        ProfileSetupActivity activity = Robolectric.buildActivity(ProfileSetupActivity.class, new Intent()).setup().get();
        TextView name = activity.findViewById(R.id.name_validation);
        // The name stays empty and the username has one character. The expected texts below are
        // literal strings, not app resources.
        type(activity, R.id.username_input, "x");
        activity.findViewById(R.id.save).performClick();
        // Waits until the name validation view gets any text, after which both messages can be
        // compared.
        TestSupport.await(() -> name.length() > 0);
        assertEquals("The name field is required.", name.getText().toString());
        assertEquals("The username needs 3 to 30 letters, digits, dots or underscores.",
                ((TextView) activity.findViewById(R.id.username_validation)).getText().toString());
        // After a refused save the screen stays open and setup stays pending.
        assertFalse(activity.isFinishing());
        assertTrue(CustomSharedPrefs.getInstance().getCustomSharedPrefs().getNeedSetup());
    }

    @Test
    public void fillFromFacebookWhileOfflineEndsTheLoading() throws Exception {
        newAccount("744000003");
        ProfileSetupActivity activity = Robolectric.buildActivity(ProfileSetupActivity.class, new Intent()).setup().get();
        // Marks the network as down before the presenter call, so the Facebook fill runs with no
        // connection.
        NetworkUtils.INSTANCE.connectionStatusChanged(NetworkUtils.NetworksStatus.NO_CONNECTION);
        // as the Facebook button's profile answer calls it
        ProfileSetupPresenter.getInstance().fillFromFacebook("token", "100200300", "0", "ana@mail.example", "Ana", "", "", "");
        // The condition is met at once; the check that follows expects the loading overlay to be
        // hidden after the offline fill.
        TestSupport.await(() -> true);
        assertEquals(View.GONE, activity.findViewById(R.id.loading_wrapper).getVisibility());
    }
}
