/*
 * Turns authentication API responses into flat string maps and phone-validation results. One
 * lazily created instance reads the response held by its base parser. getData pulls user fields
 * from a "data" object, getValidations collects key/value error pairs from a "data" array, and
 * parsePhoneValidation picks one of these two shapes by the response status. Each method catches
 * JSONException, prints it and returns what it gathered up to that point. The user map's keys are
 * the UserAuth tag constants that UserAuth reads back when logging in.
 */
package com.core.base.utils.auth;

import android.support.annotation.Nullable;

import com.core.base.utils.api.BaseApiResponseParser;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AuthenticationParser extends BaseApiResponseParser {

    private static AuthenticationParser mInstance;

    /**
     * Created on the first call and then shared, so every caller works on the same inherited
     * response state.
     */
    public static AuthenticationParser getInstance() {
        if (mInstance == null) {
            mInstance = new AuthenticationParser();
        }

        return mInstance;
    }

    private AuthenticationParser() {
    }

    /**
     * Returns an empty map when no response is held. A missing or non-object "data" is printed and
     * also yields an empty map.
     */
    public HashMap<String, String> getData() {
        HashMap<String, String> parsedData = new HashMap<>();

        if (mResponseJsonObj == null) {
            return parsedData;
        }

        try {
            JSONObject authDataJsonObj = mResponseJsonObj.getJSONObject("data");
            getUserData(parsedData, authDataJsonObj);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return parsedData;
    }

    /**
     * user_token is read with getString before any put, so when it is missing the map stays empty.
     * The other fields use opt calls, which do not throw, and an absent field comes back as an
     * empty string.
     */
    private void getUserData(HashMap<String, String> parsedData, JSONObject userData) {

        try {
            String userToken = userData.getString("user_token");
            parsedData.put(UserAuth.TAG_USER_TOKEN, userToken);
            parsedData.put(UserAuth.TAG_USER_ID, userData.optString(UserAuth.TAG_USER_ID));
            parsedData.put(UserAuth.TAG_USER_EMAIL, userData.optString(UserAuth.TAG_USER_EMAIL));
            parsedData.put(UserAuth.TAG_NAME, userData.optString(UserAuth.TAG_NAME, ""));
            parsedData.put(UserAuth.TAG_USER_PHOTO_URL, userData.optString(UserAuth.TAG_USER_PHOTO_URL, ""));
            parsedData.put(UserAuth.TAG_USER_BIRTHDAY, userData.optString(UserAuth.TAG_USER_BIRTHDAY, ""));
            parsedData.put(UserAuth.TAG_USER_GENDER, userData.optString(UserAuth.TAG_USER_GENDER, ""));
            parsedData.put(UserAuth.TAG_USER_NAME, userData.optString(UserAuth.TAG_USER_NAME, ""));
            parsedData.put(UserAuth.TAG_USER_PHONE, userData.optString(UserAuth.TAG_USER_PHONE, ""));
            // Verified flags are stored as the text true or false: a value of 1 gives "true",
            // while 0, 2 or a missing field gives "false".
            parsedData.put(UserAuth.TAG_VERIFIED_PHONE, String.valueOf(userData.optInt(UserAuth.TAG_VERIFIED_PHONE, 0) == 1));
            parsedData.put(UserAuth.TAG_VERIFIED_EMAIL, String.valueOf(userData.optInt(UserAuth.TAG_VERIFIED_EMAIL, 0) == 1));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Expects "data" to be an array of key/value objects, so [{"key":"email","value":"taken"}]
     * gives email→taken. A repeated key keeps its last value, and an entry without key or value
     * ends the loop but keeps the pairs already read.
     */
    @Override
    public HashMap<String, String> getValidations() {
        HashMap<String, String> validations = new HashMap<>();

        if (mResponseJsonObj == null) {
            return validations;
        }

        try {
            JSONArray jsonArray = mResponseJsonObj.getJSONArray("data");
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject validation = jsonArray.getJSONObject(i);
                String key = validation.getString("key");
                String errorDescription = validation.getString("value");
                validations.put(key, errorDescription);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return validations;
    }

    /**
     * Method parser for phone validation used.
     * */
    @Nullable
    public PhoneValidationResponse parsePhoneValidation(String phoneValidationResponse) {
        if (phoneValidationResponse.isEmpty()) {
            return null;
        }
        // The inherited parse runs first, while the result below is built from a separate
        // JSONObject of the same text.
        parse(phoneValidationResponse);

        HashMap<String, String> parsedData = new HashMap<>();

        // These defaults survive a JSONException, because parsing stops at the failing field; a
        // response without a status therefore reports failure with an empty message.
        String status = "error";
        String message = "";
        boolean completeProfile = false;
        try {
            JSONObject responseJsonObj = new JSONObject(phoneValidationResponse);

            status = responseJsonObj.getString("status");
            message = responseJsonObj.getString("message");

            // Only the exact status "success" reads user data and complete_profile, which is false
            // when absent. Any other status reads "data" as validation errors into the same map.
            if (status.equals("success")) {
                JSONObject data = responseJsonObj.getJSONObject("data");
                completeProfile = data.optBoolean("complete_profile", false);

                getUserData(parsedData, data);
            } else {
                JSONArray jsonArray = responseJsonObj.getJSONArray("data");
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject validation = jsonArray.getJSONObject(i);
                    String key = validation.getString("key");
                    String errorDescription = validation.getString("value");
                    parsedData.put(key, errorDescription);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return new PhoneValidationResponse(completeProfile,
                parsedData, status.equals("success"), message);
    }
}
