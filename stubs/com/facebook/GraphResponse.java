// Stand-in for com.facebook.GraphResponse (the Facebook SDK is not served by any registry here):
// the answer of a GraphRequest, as JSON.
package com.facebook;

import org.json.JSONObject;

public class GraphResponse {

    private final JSONObject mJsonObject;
    private final String mRawResponse;

    GraphResponse(JSONObject jsonObject, String rawResponse) {
        mJsonObject = jsonObject;
        mRawResponse = rawResponse;
    }

    /** The answer, or null when the request failed (see getRawResponse). */
    public JSONObject getJSONObject() {
        return mJsonObject;
    }

    /**
     * Unlike the SDK, errors show only in this raw JSON; there is no getError().
     */
    public String getRawResponse() {
        return mRawResponse;
    }

    @Override
    public String toString() {
        return "{Response: " + mRawResponse + "}";
    }
}
