/*
 * Helpers for the sign-in flow: choosing which screen to open from the stored setup flag, fetching
 * the Facebook friends list in the background and saving it via UserAuth, and sending the current
 * Firebase instance token to the server. Each method is static and independent, and the shared
 * state lives in CustomSharedPrefs and UserAuth.
 */
package com.renroria.base.utils.authentification;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.util.Log;

import com.core.base.utils.CustomSharedPrefs;
import com.core.base.utils.auth.UserAuth;
import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.renroria.authentication.activities.AuthenticationActivity;
import com.renroria.base.services.RegistrationNotificationService;
import com.renroria.base.utils.FacebookParseUtils;
import com.renroria.profile.activities.ProfileSetupActivity;

public class AuthenticationUtils {

    final static public String TAG = "auth_utils";

    public AuthenticationUtils() {
    }

    /**
     * A null activity only logs. When stored prefs exist and report that setup is needed, profile
     * setup opens; otherwise, including when prefs are missing, the authentication screen opens.
     * Both use request code 100, so the caller's onActivityResult sees either result under that
     * code.
     */
    public static void startAuthScreen(Activity callerActivity) {
        if (callerActivity == null) {
            Log.d(TAG, "Activity is null!");
            return;
        }
        boolean isSetupNeeded = false;
        if (CustomSharedPrefs.getInstance().getCustomSharedPrefs() != null) {
            isSetupNeeded = CustomSharedPrefs.getInstance().getCustomSharedPrefs().getNeedSetup();
        }
        if (isSetupNeeded) {
            Intent intent = new Intent(callerActivity, ProfileSetupActivity.class);
            // CLEAR_TOP with SINGLE_TOP brings back an existing instance in the stack instead of
            // adding a new one.
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            callerActivity.startActivityForResult(intent, 100);
        } else {
            Intent intent = new Intent(callerActivity, AuthenticationActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            callerActivity.startActivityForResult(intent, 100);
        }
    }

    public static void getFBFriendsList() {
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                AccessToken accessToken = AccessToken.getCurrentAccessToken();
                // The refresh is asynchronous, and the request below still uses the token read
                // above; with no token at all, nothing is requested.
                if (accessToken == null || accessToken.isExpired()) {
                    AccessToken.refreshCurrentAccessTokenAsync();
                }
                if (accessToken != null) {
                    GraphRequest request = GraphRequest.newGraphPathRequest(accessToken, "/" + accessToken.getUserId() + "/friends", new GraphRequest.Callback() {
                        @Override
                        public void onCompleted(GraphResponse response) {
                            Log.d("fb", "received fb friends");
                            UserAuth.getInstance().saveFbFriends(FacebookParseUtils.getFriendsListFromGraphRequest(response));
                        }
                    });
                    // Blocks this background thread until the Graph call and its callback, which
                    // stores the parsed friends, finish.
                    request.executeAndWait();
                }
            }
        });
    }

    /**
     * Context is only checked for null. On failure the exception is logged and nothing is sent; on
     * success the token goes to the server and then, if prefs exist, the device-token flag is set.
     */
    public static void renewToken(final Context context) {
        if (context != null) {
            FirebaseInstanceId.getInstance().getInstanceId()
                    .addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
                        @Override
                        public void onComplete(@NonNull Task<InstanceIdResult> task) {
                            if (!task.isSuccessful()) {
                                Log.w(TAG, "getInstanceId failed", task.getException());
                                return;
                            }
                            if (task.getResult() != null) {
                                RegistrationNotificationService.sendRegistrationToServer(task.getResult().getToken());
                                if (CustomSharedPrefs.getInstance().getCustomSharedPrefs() != null)
                                    CustomSharedPrefs.getInstance().getCustomSharedPrefs().setDeviceTokenSet(true);
                            }
                        }
                    });
        }
    }
}
