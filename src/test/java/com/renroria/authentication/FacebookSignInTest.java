/*
 * Robolectric tests of the Facebook button on the authentication screen. The Facebook account the
 * test environment answers with is set in a system property as comma-separated id, email and name,
 * and it is cleared after each test. With all three fields the user is signed in with that email
 * and name, the screen finishes with RESULT_OK, and a friends refresh event is posted on the Otto
 * bus. With only an id, an email-required toast is shown and nobody is signed in.
 */
package com.renroria.authentication;

import android.app.Activity;
import android.view.View;

import com.core.base.bus.BusProvider;
import com.core.base.bus.Event;
import com.core.base.database.models.LoggedUser;
import com.core.base.utils.auth.UserAuth;
import com.renroria.R;
import com.renroria.authentication.activities.AuthenticationActivity;
import com.renroria.testing.AppTestCase;
import com.renroria.testing.TestSupport;
import com.squareup.otto.Subscribe;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.atomic.AtomicBoolean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class FacebookSignInTest extends AppTestCase {

    private static final String FACEBOOK_USER = "renroria.facebook.user";

    @Before
    public void signedOut() throws Exception {
        // Each test starts with the chat service running and no signed-in user, so a session left
        // by an earlier test cannot make the assertions pass.
        TestSupport.startChatService();
        if (UserAuth.getInstance().isAuthenticated()) {
            UserAuth.getInstance().onLoggedOut();
        }
    }

    @After
    public void nobodyOnFacebook() {
        // Cleared after every test so one test's Facebook account does not carry over into the
        // next.
        System.clearProperty(FACEBOOK_USER);
    }

    @Test
    public void facebookPersonIsSignedInAndTheirFriendsAreSent() throws Exception {
        System.setProperty(FACEBOOK_USER, "1000001,ana@example.org,Ana Pop");
        AtomicBoolean friendsSent = new AtomicBoolean();
        // Anonymous Otto subscriber. It sets the flag only for REFRESH_FRIENDS_LIST and ignores
        // every other event.
        Object friendsListener = new Object() {
            @Subscribe
            public void onEvent(Event event) {
                if (event == Event.REFRESH_FRIENDS_LIST) friendsSent.set(true);
            }
        };
        BusProvider.getBus().register(friendsListener);
        // The finally block unregisters the listener even when an assertion fails, so it does not
        // receive events in later tests.
        try {
            Activity activity = Robolectric.buildActivity(AuthenticationActivity.class).setup().get();
            activity.findViewById(R.id.facebook_login_button_mask).performClick();
            // A successful sign-in finishes the screen, so the test waits for that before reading
            // the result code.
            TestSupport.await(activity::isFinishing);
            assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
            LoggedUser user = UserAuth.getInstance().getLoggedUser();
            assertTrue(UserAuth.getInstance().isAuthenticated());
            // The email and name must match the second and third fields of the property.
            assertEquals("ana@example.org", user.getEmail());
            assertEquals("Ana Pop", user.getName());
            // The friends event can arrive after the screen has finished, so it is waited for
            // separately.
            TestSupport.await(friendsSent::get);
        } finally {
            BusProvider.getBus().unregister(friendsListener);
        }
    }

    /** Facebook gives no email: the email is asked for and nobody is signed in. */
    @Test
    public void facebookPersonWithoutEmailIsNotSignedIn() {
        System.setProperty(FACEBOOK_USER, "1000002");
        Activity activity = Robolectric.buildActivity(AuthenticationActivity.class).setup().get();
        activity.findViewById(R.id.facebook_login_button_mask).performClick();
        // Runs the main-thread tasks the click posted so the toast has been shown before it is
        // checked.
        ShadowLooper.idleMainLooper();
        assertTrue(ShadowToast.showedToast(activity.getString(R.string.email_required)));
        assertFalse(UserAuth.getInstance().isAuthenticated());
        assertFalse(activity.isFinishing());
        // The screen stays open and the phone sign-in button is still visible.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.phone_login_button).getVisibility());
    }
}
