/*
 * Robolectric tests of the phone sign-in flow from the authentication screen through the number
 * screen, the country list and the code screen. Each screen that one activity starts is read from
 * that activity's started intents, then built and set up by hand; results between screens are
 * delivered with receiveResult. The code is read from the test environment's SMS inbox for the
 * full number, which is the chosen prefix followed by the typed digits. Before every test the chat
 * service is started and any session is ended.
 */
package com.renroria.authentication;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.core.base.utils.CustomSharedPrefs;
import com.core.base.utils.auth.UserAuth;
import com.google.firebase.auth.PhoneAuthProvider;
import com.renroria.R;
import com.renroria.authentication.activities.AuthenticationActivity;
import com.renroria.authentication.activities.CountriesPhoneActivity;
import com.renroria.authentication.activities.PhoneAuthenticationNumberActivity;
import com.renroria.authentication.activities.PhoneAuthenticationVerificationActivity;
import com.renroria.authentication.views.CountryPrefixItemView;
import com.renroria.profile.activities.ProfileSetupActivity;
import com.renroria.testing.AppTestCase;
import com.renroria.testing.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PhoneSignInTest extends AppTestCase {

    /**
     * One field per digit of the code. typeCode fills them in this order, so a code must have at
     * least six characters.
     */
    private static final int[] CODE_FIELDS = {R.id.one_code_char, R.id.two_code_char, R.id.three_code_char,
            R.id.four_code_char, R.id.five_code_char, R.id.six_code_char};

    @Before
    public void signedOut() throws Exception {
        TestSupport.startChatService();
        if (UserAuth.getInstance().isAuthenticated()) {
            UserAuth.getInstance().onLoggedOut();
        }
    }

    /** The screen the activity started last. */
    private static Intent started(Activity activity, Class<?> screen) {
        // getNextStartedActivity removes the intent it returns, so each started screen can be
        // checked only once. The assertion fails if another screen was started.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(screen.getName(), next.getComponent().getClassName());
        return next;
    }

    /** Opens a screen that another one started: it is in that screen's task, not a task root. */
    private static <T extends Activity> ActivityController<T> open(Class<T> screen, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent);
        // Set before setup so the screen already sees it is not a task root while it is being
        // created.
        shadowOf(controller.get()).setIsTaskRoot(false);
        return controller.setup();
    }

    private static Activity numberScreen() {
        Activity auth = Robolectric.buildActivity(AuthenticationActivity.class).setup().get();
        // The phone button on the authentication screen is what starts the number screen.
        auth.findViewById(R.id.phone_login_button).performClick();
        return open(PhoneAuthenticationNumberActivity.class, started(auth, PhoneAuthenticationNumberActivity.class)).get();
    }

    /** Picks the country on the country list, found with the list's search. */
    private static void chooseCountry(Activity numberScreen, String search) {
        // The prefix row opens the country list, which is then opened from the intent it started.
        numberScreen.findViewById(R.id.prefix_wrapper).performClick();
        Intent countries = started(numberScreen, CountriesPhoneActivity.class);
        Activity list = open(CountriesPhoneActivity.class, countries).get();
        RecyclerView prefixes = list.findViewById(R.id.prefixes_list);
        // The search runs only once all 245 countries have loaded.
        TestSupport.await(() -> prefixes.getAdapter().getItemCount() == 245);
        MenuItem searchItem = shadowOf(list).getOptionsMenu().findItem(R.id.action_search);
        searchItem.expandActionView();
        ((SearchView) searchItem.getActionView()).setQuery(search, false);
        // The row must be laid out as well as counted before it can be clicked.
        TestSupport.await(() -> prefixes.getAdapter().getItemCount() == 1 && prefixes.getChildCount() == 1);
        prefixes.getChildAt(0).performClick();
        assertTrue(list.isFinishing());
        // The list's result is handed back to the number screen by hand, because the two
        // activities were built separately.
        shadowOf(numberScreen).receiveResult(countries, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
    }

    private static ActivityController<PhoneAuthenticationVerificationActivity> codeScreen(Activity numberScreen,
                                                                                         String number) {
        ((EditText) numberScreen.findViewById(R.id.phone_input)).setText(number);
        // Tapping next starts the code screen, which is opened and set up here.
        numberScreen.findViewById(R.id.next).performClick();
        return open(PhoneAuthenticationVerificationActivity.class,
                started(numberScreen, PhoneAuthenticationVerificationActivity.class));
    }

    private static void typeCode(Activity codeScreen, String code) {
        for (int i = 0; i < CODE_FIELDS.length; i++) {
            ((EditText) codeScreen.findViewById(CODE_FIELDS[i])).setText(code.substring(i, i + 1));
        }
        codeScreen.findViewById(R.id.validate_button).performClick();
    }

    @Test
    public void newNumberSignsInWithTheTextedCodeAndGoesToProfileSetup() {
        Activity numberScreen = numberScreen();
        // Searching "roman" leaves one country, and choosing it sets the prefix to "+40".
        chooseCountry(numberScreen, "roman");
        assertEquals("+40", ((TextView) numberScreen.findViewById(R.id.prefix_text)).getText().toString());

        ActivityController<PhoneAuthenticationVerificationActivity> codeScreen = codeScreen(numberScreen, "721000001");
        Activity verification = codeScreen.get();
        // The inbox is keyed by the full number: "+40" plus "721000001" gives "+40721000001".
        TestSupport.await(() -> PhoneAuthProvider.readSmsInbox("+40721000001") != null);
        typeCode(verification, PhoneAuthProvider.readSmsInbox("+40721000001"));
        TestSupport.await(() -> shadowOf(verification).peekNextStartedActivity() != null);
        started(verification, ProfileSetupActivity.class);
        // A new number must leave the stored needSetup flag set.
        assertTrue(CustomSharedPrefs.getInstance().getCustomSharedPrefs().getNeedSetup());
        codeScreen.destroy();
    }

    @Test
    public void numberScreenAsksForACountryAndAValidNumber() {
        Activity numberScreen = numberScreen();
        TextView validation = numberScreen.findViewById(R.id.phone_validation);
        ((EditText) numberScreen.findViewById(R.id.phone_input)).setText("721000002");
        numberScreen.findViewById(R.id.next).performClick();
        // Without a chosen country, next shows prefix_required and does not move on.
        assertEquals(numberScreen.getString(R.string.prefix_required), validation.getText().toString());

        chooseCountry(numberScreen, "germ");
        ((EditText) numberScreen.findViewById(R.id.phone_input)).setText("");
        numberScreen.findViewById(R.id.next).performClick();
        // With a country but an empty number, next shows phone_number_invalid, and the check below
        // confirms that no screen was started.
        assertEquals(numberScreen.getString(R.string.phone_number_invalid), validation.getText().toString());
        assertNull(shadowOf(numberScreen).getNextStartedActivity());
    }

    @Test
    public void codeScreenRejectsAShortNumberAndAWrongCode() {
        Activity numberScreen = numberScreen();
        chooseCountry(numberScreen, "roman");
        // A three-digit number still opens the code screen, and that screen reports the number as
        // invalid.
        ActivityController<PhoneAuthenticationVerificationActivity> shortNumber = codeScreen(numberScreen, "721");
        TextView problem = shortNumber.get().findViewById(R.id.phone_validation);
        TestSupport.await(() -> problem.getText().length() > 0);
        assertEquals(numberScreen.getString(R.string.phone_number_invalid), problem.getText().toString());
        shortNumber.destroy();

        ActivityController<PhoneAuthenticationVerificationActivity> codeScreen = codeScreen(numberScreen, "721000003");
        Activity verification = codeScreen.get();
        TestSupport.await(() -> PhoneAuthProvider.readSmsInbox("+40721000003") != null);
        String code = PhoneAuthProvider.readSmsInbox("+40721000003");
        // Drops the first digit and appends 9, or 0 when the first digit is 9, so the result
        // always differs from the real code: "123456" becomes "234569" and "999999" becomes
        // "999990".
        typeCode(verification, code.substring(1) + (code.charAt(0) == '9' ? '0' : '9'));
        ShadowLooper.idleMainLooper();
        assertTrue(ShadowToast.showedToast(verification.getString(R.string.sms_code_wrong_validation)));
        assertFalse(verification.isFinishing());
        // A wrong code shows the toast, keeps the code screen open and signs nobody in.
        assertFalse(UserAuth.getInstance().isAuthenticated());
        codeScreen.destroy();
    }

    /**
     * Both screens turned as on a rotation: back after "edit number" still resubmits the number,
     * and the country list still searches and ignores a tap on a row the search has just refreshed.
     */
    @Test
    public void recreatedNumberScreenAndCountryListKeepWorking() throws Exception {
        Activity auth = Robolectric.buildActivity(AuthenticationActivity.class).setup().get();
        auth.findViewById(R.id.phone_login_button).performClick();
        Activity numberScreen = open(PhoneAuthenticationNumberActivity.class,
                started(auth, PhoneAuthenticationNumberActivity.class)).recreate().get();
        shadowOf(numberScreen).clearNextStartedActivities(); // the parent task a recreated task root starts
        chooseCountry(numberScreen, "roman");
        ((EditText) numberScreen.findViewById(R.id.phone_input)).setText("721022001");
        numberScreen.findViewById(R.id.next).performClick();
        // The code screen's answer is delivered as result code 100 with no data, and then back is
        // pressed on the number screen.
        shadowOf(numberScreen).receiveResult(started(numberScreen, PhoneAuthenticationVerificationActivity.class), 100, null);
        numberScreen.onBackPressed();
        // The assertion passes only if pressing back started the code screen again.
        started(numberScreen, PhoneAuthenticationVerificationActivity.class);

        numberScreen.findViewById(R.id.prefix_wrapper).performClick();
        // The country list is recreated as well before it is searched.
        CountriesPhoneActivity list = open(CountriesPhoneActivity.class, started(numberScreen, CountriesPhoneActivity.class)).recreate().get();
        RecyclerView prefixes = list.findViewById(R.id.prefixes_list);
        // Waits until rows are laid out so that firstRow exists.
        TestSupport.await(() -> prefixes.getAdapter().getItemCount() == 245 && prefixes.getChildCount() > 0);
        // This row view is kept from the unfiltered list and clicked after the search has
        // refreshed it.
        View firstRow = prefixes.getChildAt(0);
        list.onSearch("roman");
        // Each pass runs at most one queued main-thread task and gives up after ten seconds. The
        // loop stops as soon as the adapter holds one item, without running the rest of the queue.
        for (long end = System.currentTimeMillis() + 10000; prefixes.getAdapter().getItemCount() != 1; Thread.sleep(10)) {
            assertTrue(System.currentTimeMillis() < end);
            if (!shadowOf(Looper.getMainLooper()).isIdle()) shadowOf(Looper.getMainLooper()).runOneTask();
        }
        // A click on the refreshed row must be ignored, so the list stays open once the layout
        // shows the single filtered row.
        firstRow.performClick();
        TestSupport.await(() -> prefixes.getChildCount() == 1);
        assertFalse(list.isFinishing());
    }
}
