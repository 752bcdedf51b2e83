/*
 * Reads the shared status and message fields from a JSON response string, and subclasses can read
 * more fields from mResponseJsonObj. parse must run first, or isSuccess, the pagination methods
 * and getValidations have nothing to read; reset clears that state so the parser can be reused.
 */
package com.core.base.utils.api;

import android.support.annotation.NonNull;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseApiResponseParser {
    public void parse(String responseStr) {
        try {
            mResponseJsonObj = new JSONObject(responseStr);
            // A missing status counts as error, so isSuccess is then false.
            mStatus = mResponseJsonObj.optString(TAG_RESPONSE_STATUS, STATUS_ERROR);
            mMessage = mResponseJsonObj.optString(TAG_RESPONSE_MESSAGE, "");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public boolean isSuccess() {
        return mStatus != null && mStatus.equals(STATUS_SUCCESS);
    }

    public boolean hasPagination() {
        return mResponseJsonObj != null && mResponseJsonObj.has("page") && mResponseJsonObj.has("pages");
    }

    /**
     * Returns 1 when page or pages is missing or pages is not an int.
     */
    public int getTotalPages() {
        if (hasPagination()) {
            try {
                return mResponseJsonObj.getInt("pages");
            } catch (JSONException e) {
                e.printStackTrace();
                return 1;
            }
        }
        return 1;
    }

    public void reset() {
        mResponseJsonObj = null;
        mStatus = null;
        mMessage = null;
    }

    public static final String TAG_RESPONSE_STATUS = "status";
    public static final String TAG_RESPONSE_MESSAGE = "message";
    public static final String TAG_DATA = "data";


    public static final String STATUS_SUCCESS = "success";
    public static final String STATUS_ERROR = "error";

    protected JSONObject mResponseJsonObj;
    protected String mStatus;
    protected String mMessage;

    @NonNull
    public String getJsonStringMessage() {
        return mMessage == null ? "" : mMessage;
    }

    /**
     * Reads data as an array of objects with key and value into a map, where a later duplicate key
     * overwrites an earlier one. The first malformed entry stops the loop, and the pairs read so
     * far are kept.
     */
    public HashMap<String, String> getValidations() {

        HashMap<String, String> validationsObj = new HashMap<>();

        if (mResponseJsonObj == null) return validationsObj;

        try {
            JSONArray validationsArray = mResponseJsonObj.getJSONArray(TAG_DATA);

            for (int i = 0; i < validationsArray.length();i++) {
                JSONObject validation = validationsArray.getJSONObject(i);

                validationsObj.put(validation.getString("key"), validation.getString("value"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return validationsObj;
    }
}
