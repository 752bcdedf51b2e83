/*
 * Provides the login screen, which offers Facebook and phone sign-in and acts as the
 * AuthenticationContract.View for the singleton AuthenticationPresenter. A visible mask button
 * forwards its clicks to a Facebook LoginButton. On Facebook success it fetches the user's profile
 * with a Graph "me" request and passes the token and profile fields to the presenter. The
 * presenter reports back through loginResult, showError, emailRequired and
 * showPhoneAuthentication. Phone sign-in starts PhoneAuthenticationNumberActivity for a result,
 * and a RESULT_OK from it finishes the host activity with that result. The view attaches to and
 * detaches from the presenter by tag.
 */
package com.renroria.authentication.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.core.authentication.AuthenticationContract;
import com.core.authentication.AuthenticationPresenter;
import com.core.authentication.PhoneAuthenticationVerificationPresenter;
import com.core.base.utils.ErrorTypes;
import com.core.base.utils.api.NetworkUtils;
import com.core.base.utils.auth.UserAuth;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.renroria.R;
import com.renroria.authentication.activities.PhoneAuthenticationNumberActivity;
import com.renroria.base.fragments.BaseFragment;
import com.renroria.base.utils.Tracker;
import com.renroria.base.utils.authentification.AuthenticationUtils;

import java.util.Arrays;
import java.util.Collections;

import org.json.JSONObject;

public class AuthenticationFragment extends BaseFragment implements AuthenticationContract.View, View.OnClickListener {
    public static final String TAG = "authentication_fragment";

    /**
     * Must be fed every activity result (see onActivityResult) for the registered Facebook
     * callback to be invoked.
     */
    private CallbackManager mCallbackManager;
    private LoginButton mFacebookLoginButton;
    /**
     * The button the user actually taps; onClick forwards its clicks to mFacebookLoginButton.
     */
    private Button mFacebookLoginButtonMask;
    private Button mPhoneLoginButton;
    private ImageView mAppLogo;
    private ImageView mAppTitle;
    private ProgressBar mProgressBar;
    private ImageView mFirstWave;
    private ImageView mSecondWave;

    @Override
    protected void init(View view, @Nullable Bundle savedInstanceState) {
        // When the app holds no authenticated user, any leftover Facebook session is cleared so
        // the button starts a fresh login.
        if (!UserAuth.getInstance().isAuthenticated()) {
            LoginManager.getInstance().logOut();
        }
        mFacebookLoginButtonMask = view.findViewById(R.id.facebook_login_button_mask);
        mFacebookLoginButtonMask.setOnClickListener(this);
        mFacebookLoginButton = view.findViewById(R.id.facebook_login_button);
        mPhoneLoginButton = view.findViewById(R.id.phone_login_button);
        mAppLogo = view.findViewById(R.id.app_logo);
        mAppTitle = view.findViewById(R.id.app_title);
        mProgressBar = view.findViewById(R.id.progress);
        mFirstWave = view.findViewById(R.id.first_wave);
        mSecondWave = view.findViewById(R.id.second_wave);

        mPhoneLoginButton.setOnClickListener(this);

        mCallbackManager = CallbackManager.Factory.create();
        if (mFacebookLoginButton != null) {
            mFacebookLoginButton.setReadPermissions(Arrays.asList(
                    "public_profile", "email", "user_friends"));

            // Ties the Facebook login flow to this fragment, so its result comes back through this
            // fragment's onActivityResult.
            mFacebookLoginButton.setFragment(this);

            mFacebookLoginButton.registerCallback(mCallbackManager, new FacebookCallback<LoginResult>() {
                @Override
                public void onSuccess(final LoginResult loginResult) {
                    // Hides both login options and shows progress while the Graph request and
                    // presenter login run; a failed loginResult makes them visible again.
                    if (mProgressBar != null) {
                        mProgressBar.setVisibility(View.VISIBLE);
                    }
                    if (mFacebookLoginButtonMask != null) {
                        mFacebookLoginButtonMask.setVisibility(View.GONE);
                    }
                    if (mPhoneLoginButton != null) {
                        mPhoneLoginButton.setVisibility(View.GONE);
                    }
                    // The callback runs after executeAsync below completes. Token, user id and
                    // expiry come from loginResult, and only the profile fields come from the
                    // Graph response.
                    GraphRequest request = GraphRequest.newMeRequest(loginResult.getAccessToken(), new GraphRequest.GraphJSONObjectCallback() {
                                @Override
                                public void onCompleted(JSONObject object, GraphResponse response) {
                                    Log.d(TAG, response.toString());
                                    String token = loginResult.getAccessToken().getToken();
                                    String userId = loginResult.getAccessToken().getUserId();
                                    // Expiry is sent as epoch milliseconds converted to a decimal
                                    // string.
                                    String expires = String.valueOf(loginResult.getAccessToken().getExpires().getTime());
                                    JSONObject fbResponse = object;
                                    if (fbResponse != null) {
                                        // optString with an empty default turns missing fields
                                        // into "" instead of throwing, so only email is actually
                                        // checked.
                                        String email = fbResponse.optString("email", "");
                                        String name = fbResponse.optString("name", "");
                                        String birthday = fbResponse.optString("birthday", "");
                                        String gender = fbResponse.optString("gender", "");
                                        // An empty email blocks login: the Facebook session is
                                        // dropped and the presenter is told an email is required,
                                        // so fbLoginUser is not called.
                                        if (email.isEmpty()) {
                                            if (getActivity() != null) {
                                                LoginManager.getInstance().logInWithReadPermissions(getActivity(), Collections.singletonList("email"));
                                            }
                                            LoginManager.getInstance().logOut();
                                            AuthenticationPresenter.getInstance().emailRequired();
                                        } else {
                                            // The URL sits at picture.data.url, for example
                                            // {"picture":{"data":{"url":"u"}}} gives "u". If
                                            // either level is missing, pictureUrl stays "".
                                            JSONObject imageResponse = fbResponse.optJSONObject("picture");
                                            String pictureUrl = "";
                                            if (imageResponse != null) {
                                                JSONObject data = imageResponse.optJSONObject("data");
                                                if (data != null) {
                                                    pictureUrl = data.optString("url");
                                                }
                                            }
                                            AuthenticationPresenter.getInstance().fbLoginUser(token, userId, expires, email, name, pictureUrl, birthday, gender);
                                        }
                                    } else {
                                        // A null profile object means the Graph request returned
                                        // no user data, and this path is reported as ERROR_LOGIN.
                                        LoginManager.getInstance().logOut();
                                        AuthenticationPresenter.getInstance().loginError(ErrorTypes.ERROR_LOGIN);
                                    }
                                }
                            }
                    );

                    Bundle parameters = new Bundle();
                    // Names the profile fields the callback reads; the picture is requested at 500
                    // by 500.
                    parameters.putString("fields", "id,name,email,picture.width(500).height(500),birthday,gender");
                    request.setParameters(parameters);
                    request.executeAsync();
                }

                @Override
                public void onCancel() {
                    // Cancel and error leave the UI unchanged, because onSuccess, the only place
                    // that hides the buttons, never ran.
                    Log.d(TAG, "Cancel fb authentication");
                }

                @Override
                public void onError(FacebookException exception) {
                    exception.printStackTrace();
                }
            });
        }
        animateWave();
        // The presenter may respond by calling showPhoneAuthentication, which opens phone login
        // straight away.
        AuthenticationPresenter.getInstance().goPhoneAuthIfNeed();
    }

    /**
     * The message callbacks are intentionally empty, so presenter messages sent through them are
     * not displayed.
     */
    @Override
    public void showMessage(int message) {

    }

    @Override
    public void showMessage(String message) {

    }

    @Override
    public void showPhoneAuthentication() {
        openPhoneAuthentication();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.facebook_login_button_mask:
                if (mFacebookLoginButton != null) {
                    // The tracking event is logged only when the Facebook button exists and the
                    // click was forwarded.
                    mFacebookLoginButton.performClick();
                    Tracker.trackEvent("login_with_facebook");
                }
                break;
            case R.id.phone_login_button:
                openPhoneAuthentication();
                Tracker.trackEvent("login_phone");
                break;
        }
    }

    private void openPhoneAuthentication() {
        Intent intent = new Intent(getContext(), PhoneAuthenticationNumberActivity.class);
        // The same request code is sent as an extra and used for startActivityForResult, so
        // onActivityResult can recognise the phone flow's reply.
        intent.putExtra("requestCode", PhoneAuthenticationVerificationPresenter.REQUEST_PHONE_AUTHENTICATION);
        startActivityForResult(intent, PhoneAuthenticationVerificationPresenter.REQUEST_PHONE_AUTHENTICATION);
    }

    private void animateWave() {
        if (mSecondWave != null && mFirstWave != null) {
            // One Animation instance drives both waves, so they move in step. Both waves must
            // exist or no animation starts.
            final Animation translation = AnimationUtils.loadAnimation(getContext(), R.anim.full_x_trans);
            translation.setRepeatCount(Animation.INFINITE);
            translation.setRepeatMode(3);
            translation.setInterpolator(new LinearInterpolator());
            translation.setFillAfter(false);
            translation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // Restarts the shared animation on both waves whenever it ends.
                    mFirstWave.startAnimation(translation);
                    mSecondWave.startAnimation(translation);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            mFirstWave.startAnimation(translation);
            mSecondWave.startAnimation(translation);
        }
    }

    @Override
    protected void attachViewToPresenter(String tag) {
        // The tag identifies this view to the presenter; detachViewFromPresenter releases it with
        // the same tag.
        AuthenticationPresenter.getInstance().attachView(this, tag);
    }

    @Override
    protected void detachViewFromPresenter(String tag) {
        AuthenticationPresenter.getInstance().detachView(tag);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // With no connection, the result is not passed to the Facebook CallbackManager or the
        // superclass, and a toast is shown instead.
        if (NetworkUtils.INSTANCE.getConnectionStatus() == NetworkUtils.NetworksStatus.NO_CONNECTION) {
            showError("No internet connection!");
        } else {
            mCallbackManager.onActivityResult(requestCode, resultCode, data);
            super.onActivityResult(requestCode, resultCode, data);
        }

        // This check runs whatever the connection status. A successful phone login passes its data
        // up to the host activity and closes it.
        if (requestCode == PhoneAuthenticationVerificationPresenter.REQUEST_PHONE_AUTHENTICATION && resultCode == Activity.RESULT_OK) {
            if (getActivity() != null) {
                getActivity().setResult(Activity.RESULT_OK, data);
                getActivity().finish();
            }
        }
    }

    @Override
    public void showError(String errorMessage) {
        // Show the toast on the main thread
        new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // The context is checked when the message is handled, since the fragment may have
                // been detached after the message was posted.
                if (getContext() != null) {
                    Toast.makeText(getContext(), errorMessage, Toast.LENGTH_SHORT).show();
                }
            }
        }.sendEmptyMessage(0);
    }

    @Override
    public void showError(int errorCode) {
        // Only ERROR_LOGIN produces a toast; any other code is ignored.
        if (errorCode == ErrorTypes.ERROR_LOGIN) {
            if (getContext() != null) {
                Toast.makeText(getContext(), getString(R.string.login_failed), Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void loginResult(boolean success, @Nullable final String message) {
        // Does nothing once the fragment is detached, since setResult, finish and Toast all need
        // the activity or context.
        if (getContext() == null || getActivity() == null) {
            return;
        }

        if (success) {
            // On success the token is renewed, then the host activity finishes with RESULT_OK and
            // an empty intent.
            AuthenticationUtils.renewToken(getContext());
            Intent intent = new Intent();
            if (getActivity() != null) {
                getActivity().setResult(Activity.RESULT_OK, intent);
                getActivity().finish();
            }
        } else {
            LoginManager.getInstance().logOut();
            // A null message falls back to the generic login_failed string; a non-null message is
            // shown as given.
            final String toastMessage = message == null ? getString(R.string.login_failed) : message;
            // UI changes are posted to the main looper, so the buttons are restored and the toast
            // shown on the UI thread even if the presenter calls from another thread.
            new Handler(Looper.getMainLooper()) {

                @Override
                public void handleMessage(Message msg) {
                    if (mProgressBar != null) {
                        mProgressBar.setVisibility(View.GONE);
                    }
                    if (mFacebookLoginButtonMask != null) {
                        mFacebookLoginButtonMask.setVisibility(View.VISIBLE);
                    }
                    if (mPhoneLoginButton != null) {
                        mPhoneLoginButton.setVisibility(View.VISIBLE);
                    }
                    Toast.makeText(getContext(), toastMessage, Toast.LENGTH_LONG).show();
                }
            }.sendEmptyMessage(-1);
        }
    }

    @Override
    public void emailRequired() {
        Toast.makeText(getContext(), getString(R.string.email_required), Toast.LENGTH_SHORT).show();
    }

    @Override
    protected int getFragmentLayout() {
        return R.layout.fragment_authentication;
    }


}
