// Stand-in for com.facebook.GraphRequest (the Facebook SDK is not served by any registry here; no
// Graph server is reached). It answers only for the person the system property
// "renroria.facebook.user" names (format in FacebookSdk), and only from that property:
// "me" -> {"id", "email", "name"} as given there; "/ID/friends" -> {"data": [], "summary":
// {"total_count": 0}} (the stand-in knows no friends). Any other token or path answers an error
// (getJSONObject() null).
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GraphRequest {

    public interface Callback {
        void onCompleted(GraphResponse response);
    }

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    private final AccessToken mAccessToken;
    private final String mGraphPath;
    private final Callback mCallback;
    private Bundle mParameters = new Bundle();

    private GraphRequest(AccessToken accessToken, String graphPath, Callback callback) {
        mAccessToken = accessToken;
        mGraphPath = graphPath;
        mCallback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, final GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, "me", new Callback() {
            @Override
            public void onCompleted(GraphResponse response) {
                if (callback != null) {
                    callback.onCompleted(response.getJSONObject(), response);
                }
            }
        });
    }

    public static GraphRequest newGraphPathRequest(AccessToken accessToken, String graphPath, Callback callback) {
        return new GraphRequest(accessToken, graphPath, callback);
    }

    public Bundle getParameters() {
        return mParameters;
    }

    public void setParameters(Bundle parameters) {
        // This stub never reads these parameters. A fields list does not shape the "me" answer
        // here as it does on the real Graph API.
        mParameters = parameters == null ? new Bundle() : parameters;
    }

    public GraphResponse executeAndWait() {
        GraphResponse response = answer();
        if (mCallback != null) {
            mCallback.onCompleted(response);
        }
        return response;
    }

    /** Answers on the main thread, as the SDK does. */
    public void executeAsync() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                executeAndWait();
            }
        });
    }

    private GraphResponse answer() {
        AccessToken named = AccessToken.forNamedUser();
        // A token counts as valid only when its user id matches the person the property names; its
        // expiry and token string are not checked, unlike the real server.
        if (mAccessToken == null || named == null || !named.getUserId().equals(mAccessToken.getUserId())) {
            return error("Invalid OAuth access token.");
        }
        String path = mGraphPath.startsWith("/") ? mGraphPath.substring(1) : mGraphPath;
        try {
            JSONObject json = new JSONObject();
            if (path.equals("me") || path.equals(named.getUserId())) {
                json.put("id", named.getUserId());
                if (!named.getEmail().isEmpty()) {
                    json.put("email", named.getEmail());
                }
                if (!named.getName().isEmpty()) {
                    json.put("name", named.getName());
                }
            } else if (path.equals(named.getUserId() + "/friends") || path.equals("me/friends")) {
                // The friends list is always empty with a zero count, whatever friends the person
                // has on Facebook.
                json.put("data", new JSONArray());
                json.put("summary", new JSONObject().put("total_count", 0));
            } else {
                return error("Unknown path components: /" + path);
            }
            return new GraphResponse(json, json.toString());
        } catch (JSONException e) {
            return error(e.getMessage());
        }
    }

    private static GraphResponse error(String message) {
        return new GraphResponse(null, "{\"error\":{\"message\":" + JSONObject.quote(message) + "}}");
    }
}
