/*
 * Calls the Api singleton against a live backend started by the test setup, turning callbacks into
 * return values with TestSupport.call. It covers a phone login followed by a settings fetch for
 * the signed-in user, an empty phone number coming back as a field validation error, and an audio
 * download to an unreachable address reporting failure through the callback.
 */
package com.core.base.utils.api;

import com.core.base.parsers.SettingsParser;
import com.core.base.utils.MinimalParser;
import com.core.base.utils.auth.PhoneValidationResponse;
import com.renroria.testing.AppTestCase;
import com.renroria.testing.TestSupport;

import org.junit.Test;

import java.util.HashMap;
import java.util.concurrent.atomic.AtomicReference;

import okhttp3.Response;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

public class ApiTest extends AppTestCase {

    @Test
    public void phoneLoginThenSettingsOverHttps() throws Exception {
        PhoneValidationResponse login = TestSupport.phoneLogin("40", "722000111");
        // The login must succeed, flag the account as needing setup, and return a user token.
        assertTrue(login.getSuccess());
        assertTrue(login.getSetupAccount());
        assertNotNull(login.getUserData().get("user_token"));

        // The settings request is made only after this number is signed in.
        TestSupport.signIn("40", "722000111");
        String settings = TestSupport.call(callback -> Api.getInstance().getSettings(new HashMap<>(), callback));
        SettingsParser parser = SettingsParser.getInstance();
        parser.parse(settings);
        // The raw answer is the assertion message, so a failing run shows what the server sent.
        assertTrue(settings, parser.isSuccess());
    }

    @Test
    public void badInputIsReportedAsValidationErrors() throws Exception {
        TestSupport.startChatService();
        HashMap<String, String> params = new HashMap<>();
        params.put("phone_prefix", "40");
        // An empty phone value must fail parsing and report its error under the "phone" key of the
        // validations map.
        params.put("phone", "");
        String answer = TestSupport.call(callback -> Api.getInstance().phoneLogin(params, callback));
        MinimalParser parser = MinimalParser.Companion.getInstance();
        parser.parse(answer);
        assertFalse(parser.isSuccess());
        assertTrue(parser.getValidations().containsKey("phone"));
    }

    @Test
    public void audioDownloadThatCannotConnectFails() {
        HashMap<String, String> params = new HashMap<>();
        params.put("message_id", "1");
        // Nothing listens on port 1 of localhost, so the connection fails and the failure callback
        // runs.
        params.put("url", "https://localhost:1/files/1");
        AtomicReference<Exception> error = new AtomicReference<>();
        Api.getInstance().getMessageAudioFile(params, new GenericCallback<Response>() {
            @Override
            public void success(Response response) {
                // If a response does arrive, it is closed to release its connection; error stays
                // null and the wait below does not end.
                response.close();
            }

            @Override
            public void failure(Exception e) {
                error.set(e);
            }
        });
        // The test passes only after failure() has stored an exception.
        TestSupport.await(() -> error.get() != null);
    }
}
