/*
 * Builds request parameter maps for Facebook and phone sign-in, sends them through the Api
 * singleton, and wraps each raw string reply in a listener that hands it to the shared
 * AuthenticationParser singleton before calling the caller's callback. Both login methods attach
 * the stored referrer when one exists and clear it once the parser reports success, so the
 * referrer is resent on every attempt until a login succeeds. Parser state is read right after
 * parsing, so each listener parses first and only then checks success or reads data. Phone
 * validation goes through the same parser but leaves the referrer alone.
 */
package com.core.base.providers.local;

import com.core.base.utils.ReferrerUtils;
import com.core.base.utils.api.Api;
import com.core.base.utils.api.GenericCallback;
import com.core.base.utils.auth.AuthenticationParser;
import com.core.base.utils.auth.PhoneValidationResponse;

import java.util.HashMap;

public class AuthenticationDataProvider {

    /**
     * Each argument is stored under the request field name it is sent as; null arguments are put
     * into the map unchanged.
     */
    public HashMap<String, String> generateResultFromFacebook(String fb_token, String fb_expire, String fb_id, String email, String name, String photo, String birthday, String gender) {
        HashMap<String, String> data = new HashMap<>();
        data.put("fb_token", fb_token);
        data.put("fb_expire", fb_expire);
        data.put("fb_id", fb_id);
        data.put("email", email);
        data.put("name", name);
        data.put("photo", photo);
        data.put("birthday", birthday);
        data.put("gender", gender);
        return data;
    }

    public void facebookLogin(String fb_token, String fb_expire, String fb_id, String email, String name, String photo, String birthday, String gender, final GenericCallback<HashMap<String, String>> callback) {
        GenericCallback<String> listener = new GenericCallback<String>() {
            @Override
            public void success(String result) {
                // parse must run before isSuccess, getData and getJsonStringMessage, because those
                // read the state it leaves on the shared parser.
                AuthenticationParser.getInstance().parse(result);
                if (AuthenticationParser.getInstance().isSuccess()) {
                    ReferrerUtils.INSTANCE.clearReferrer();
                    HashMap<String, String> data = AuthenticationParser.getInstance().getData();
                    // The parser's message is added to the map that getData returns, so the caller
                    // receives it alongside the parsed fields.
                    data.put("message", AuthenticationParser.getInstance().getJsonStringMessage());
                    callback.success(data);
                } else {
                    // A reply the parser marks as unsuccessful becomes a generic exception, and
                    // the parser's message is not passed on to the caller.
                    callback.failure(new Exception("Something went wrong on authentication!"));
                }
            }

            @Override
            public void failure(Exception e) {
                // Request failures are printed and then forwarded to the caller unchanged.
                e.printStackTrace();
                callback.failure(e);
            }
        };

        HashMap<String, String> params = generateResultFromFacebook(fb_token, fb_expire, fb_id, email, name, photo, birthday, gender);
        if (ReferrerUtils.INSTANCE.existReferrer()) {
            params.put("referrer", ReferrerUtils.INSTANCE.getReferrer());
        }
        Api.getInstance().facebookLogin(params, listener);
    }

    public void phoneLogin(String phoneNumberWithoutCode, String phoneCode, String verificationId, final GenericCallback<PhoneValidationResponse> callback) {
        GenericCallback<String> listener = new GenericCallback<String>() {
            @Override
            public void success(String result) {
                PhoneValidationResponse response = AuthenticationParser.getInstance().parsePhoneValidation(result);
                // Unlike facebookLogin, success is reported even when the parser flags a failure,
                // so the caller must inspect the returned response itself.
                if(AuthenticationParser.getInstance().isSuccess()) {
                    ReferrerUtils.INSTANCE.clearReferrer();
                }
                callback.success(response);
            }

            @Override
            public void failure(Exception e) {
                callback.failure(e);
            }
        };

        HashMap<String, String> params = new HashMap<>();
        params.put("phone_prefix", phoneCode);
        params.put("phone", phoneNumberWithoutCode);
        params.put("verification_id", verificationId);
        if (ReferrerUtils.INSTANCE.existReferrer()) {
            params.put("referrer", ReferrerUtils.INSTANCE.getReferrer());
        }
        Api.getInstance().phoneLogin(params, listener);
    }

    public void validatePhone(String phone, String verificationId, final GenericCallback<PhoneValidationResponse> callback) {
        GenericCallback<String> listener = new GenericCallback<String>() {
            @Override
            public void success(String result) {
                PhoneValidationResponse response = AuthenticationParser.getInstance().parsePhoneValidation(result);
                // The parsed response is always delivered through success; any rejection has to be
                // read from the response.
                callback.success(response);
            }

            @Override
            public void failure(Exception e) {
                callback.failure(e);
            }
        };

        HashMap<String, String> params = new HashMap<>();
        params.put("phone", phone);
        params.put("verification_id", verificationId);
        Api.getInstance().phoneValidation(params, listener);
    }
}
