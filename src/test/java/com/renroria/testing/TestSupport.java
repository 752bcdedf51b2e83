package com.renroria.testing;

import com.core.base.utils.auth.PhoneValidationResponse;
import com.core.base.providers.local.AuthenticationDataProvider;
import com.core.base.utils.api.GenericCallback;
import com.core.base.utils.auth.UserAuth;
import com.renroria.R;
import com.renroria.stubs.server.ChatServer;

import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * Shared by the tests: the chat service replacement (one per test JVM, on a free port, which the
 * app's Api reaches through renroria.api.host), waiting for the app's background calls, and signing
 * a person in through the app's own phone-login path.
 */
public final class TestSupport {

    /**
     * Set once under the lock of startChatService and kept for the whole JVM.
     */
    private static ChatServer server;

    private TestSupport() {
    }

    /** Starts the chat service once and points the app at it. */
    public static synchronized ChatServer startChatService() throws Exception {
        if (server == null) {
            // Port 0 takes a free port; the host property is set only after the server is up.
            server = ChatServer.start(0);
            System.setProperty("renroria.api.host", server.getApiHost());
        }
        return server;
    }

    /** Makes one of the app's Api calls and returns its answer, or "failure: " and the error. */
    public static String call(Consumer<GenericCallback<String>> request) {
        // A null answer means none yet, so a success with a null result never ends the wait and
        // times out.
        AtomicReference<String> answer = new AtomicReference<>();
        request.accept(new GenericCallback<String>() {
            @Override
            public void success(String result) {
                answer.set(result);
            }

            @Override
            public void failure(Exception e) {
                answer.set("failure: " + e);
            }
        });
        await(() -> answer.get() != null);
        return answer.get();
    }

    /** Runs the main looper until the condition holds; fails after ten seconds. */
    public static void await(BooleanSupplier condition) {
        // A ten-second deadline, checked before each round of looper work.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting", System.currentTimeMillis() < end);
            // Runs callbacks posted to the main looper, such as answers from background calls; the
            // sleep gives those threads time.
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // The interrupt flag is restored and the wait ends even though the condition may
                // not hold.
                Thread.currentThread().interrupt();
                return;
            }
        }
        // Runs work queued by the same event that made the condition true.
        ShadowLooper.idleMainLooper();
    }

    /**
     * Logs in with a phone number as the verification screen does after a right SMS code, and
     * returns the server's answer (setupAccount is true for a new account).
     */
    public static PhoneValidationResponse phoneLogin(String prefix, String number) throws Exception {
        startChatService();
        AtomicReference<PhoneValidationResponse> answer = new AtomicReference<>();
        new AuthenticationDataProvider().phoneLogin(number, prefix, "verification",
                new GenericCallback<PhoneValidationResponse>() {
                    @Override
                    public void success(PhoneValidationResponse response) {
                        answer.set(response);
                    }

                    @Override
                    public void failure(Exception e) {
                        throw new AssertionError(e);
                    }
                });
        await(() -> answer.get() != null);
        return answer.get();
    }

    /** Signs the person with that number in, as the app does once the login succeeded. */
    public static void signIn(String prefix, String number) throws Exception {
        UserAuth.getInstance().loginFromUserData(phoneLogin(prefix, number).getUserData(), null);
        assertTrue(UserAuth.getInstance().isAuthenticated());
    }

    /** A photo url that Picasso loads, from the app's own resources. */
    public static final String PHOTO = "android.resource://com.renroria/" + R.drawable.country_ad;

    /** Lets a photo load under way end (two seconds, the main looper's clock going on) and asserts the view kept its image. */
    public static void assertKeepsImage(ImageView view) {
        Drawable shown = view.getDrawable();
        long later = System.currentTimeMillis() + 2000;
        // Two seconds of wall time, each pass also advancing the main looper's clock by 100 ms.
        await(() -> {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            return System.currentTimeMillis() > later;
        });
        // Identity is compared, so reloading the same image into a new Drawable fails.
        assertSame(shown, view.getDrawable());
    }
}
