/*
 * Tests the settings screen as it is reached from the profile's toolbar menu, against the chat
 * service that TestSupport starts and signs a person into. One test flips the headphone switch and
 * checks the new value in SharedPrefs and, by polling, on the server, then checks that the support
 * row opens a mail chooser. The other checks that logout asks first: cancelling keeps the session,
 * and confirming ends it and finishes settings with RESULT_LOGOUT. That result is then handed back
 * to the profile, which finishes with the same code.
 */
package com.renroria.settings;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SwitchCompat;

import com.core.base.parsers.SettingsParser;
import com.core.base.utils.api.Api;
import com.core.base.utils.auth.UserAuth;
import com.renroria.R;
import com.renroria.base.activities.BaseActivity;
import com.renroria.base.preferences.SharedPrefs;
import com.renroria.profile.activities.ProfileActivity;
import com.renroria.settings.activities.SettingsActivity;
import com.renroria.testing.AppTestCase;
import com.renroria.testing.TestSupport;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.HashMap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SettingsTest extends AppTestCase {

    /** The signed-in person's settings as the server holds them. */
    private static HashMap<String, Boolean> serverSettings() {
        // TestSupport.call blocks until the Api answers and turns a failure into a "failure: ..."
        // string. Whatever comes back is parsed into the shared SettingsParser singleton, and the
        // map is read from that singleton.
        SettingsParser.getInstance().parse(TestSupport.call(callback -> Api.getInstance().getSettings(new HashMap<>(), callback)));
        return SettingsParser.getInstance().getSettings();
    }

    /** Opens settings from the profile's toolbar menu. */
    private static ShadowActivity.IntentForResult openSettings(ProfileActivity profile) {
        shadowOf(profile).clickMenuItem(R.id.action_settings);
        // Robolectric only records the intent and does not start the activity, so callers build
        // SettingsActivity from this intent themselves.
        ShadowActivity.IntentForResult started = shadowOf(profile).getNextStartedActivityForResult();
        assertEquals(SettingsActivity.class.getName(), started.intent.getComponent().getClassName());
        return started;
    }

    @Test
    public void switchesAreSavedLocallyAndOnTheServerAndSupportIsMailed() throws Exception {
        TestSupport.signIn("40", "746000001");
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class, new Intent()).setup().get();
        // SettingsActivity is built from the intent the profile recorded, so it gets the same
        // extras the real launch would.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, openSettings(profile).intent).setup().get();
        SwitchCompat headphone = settings.findViewById(R.id.headphone_sound);
        // The switch's checked state comes from an asynchronous load, so the test waits for it to
        // turn on before clicking; a click made earlier would be overwritten by the loaded value.
        TestSupport.await(headphone::isChecked);

        headphone.performClick();
        // The default is true, so a key that is missing fails the assertion rather than passing.
        assertFalse(SharedPrefs.getInstance(settings).getBoolean("headphone_sound", true));
        // The server save happens in the background, so each poll fetches the settings again until
        // the value reads false, or times out after ten seconds.
        TestSupport.await(() -> !serverSettings().get("headphone_sound"));

        settings.findViewById(R.id.support).performClick();
        // The support row starts a chooser that wraps the mail intent, so the mailto address is
        // read from EXTRA_INTENT.
        Intent chooser = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("mailto:" + settings.getString(R.string.support_email), mail.getDataString());
    }

    @Test
    public void logoutAsksFirstThenEndsTheSessionAndClosesTheProfile() throws Exception {
        TestSupport.signIn("40", "746000002");
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class, new Intent()).setup().get();
        ShadowActivity.IntentForResult started = openSettings(profile);
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, started.intent).setup().get();

        // The first logout click is answered with the negative button. The main looper is then
        // idled so any posted work runs before the session and finishing checks.
        settings.findViewById(R.id.logout).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(UserAuth.getInstance().isAuthenticated());
        assertFalse(settings.isFinishing());

        // The second logout click confirms. Ending the session is asynchronous, so the test waits
        // for UserAuth to report signed out before checking the result code.
        settings.findViewById(R.id.logout).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.await(() -> !UserAuth.getInstance().isAuthenticated());
        assertTrue(settings.isFinishing());
        assertEquals(BaseActivity.RESULT_LOGOUT, shadowOf(settings).getResultCode());

        // Robolectric does not route a finished activity's result back to the one that started it,
        // so the profile is handed RESULT_LOGOUT by hand with the same intent.
        shadowOf(profile).receiveResult(started.intent, BaseActivity.RESULT_LOGOUT, null);
        assertTrue(profile.isFinishing());
        assertEquals(BaseActivity.RESULT_LOGOUT, shadowOf(profile).getResultCode());
    }
}
