// Stand-in for com.facebook.login.widget.LoginButton (the Facebook SDK is not served by any
// registry here): a Button usable in layouts. A click is the Facebook login: the answer is the
// person the system property "renroria.facebook.user" names (format in com.facebook.FacebookSdk),
// or cancelled when it names nobody. Like the SDK's login activity, the answer comes back on the
// main thread as an activity result to the fragment set with setFragment (request code
// CallbackManagerImpl.LOGIN_REQUEST_CODE), whose onActivityResult passes it to the CallbackManager;
// without a fragment it goes to the CallbackManager directly. A click listener set by the app runs
// as well, after the login starts.
package com.facebook.login.widget;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import com.facebook.CallbackManager;
import com.facebook.CallbackManagerImpl;
import com.facebook.FacebookCallback;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginResult;

import java.util.List;

public class LoginButton extends Button {

    private Fragment mFragment;
    private CallbackManager mCallbackManager;
    private OnClickListener mExternalOnClickListener;

    public LoginButton(Context context) {
        this(context, null);
    }

    public LoginButton(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.buttonStyle);
    }

    public LoginButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        if (getText() == null || getText().length() == 0) {
            setText("Continue with Facebook");
        }
        super.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                logIn();
                if (mExternalOnClickListener != null) {
                    mExternalOnClickListener.onClick(v);
                }
            }
        });
    }

    @Override
    public void setOnClickListener(OnClickListener listener) {
        mExternalOnClickListener = listener;
    }

    /** The stand-in's person has every permission asked for; the list is not kept. */
    public void setReadPermissions(List<String> permissions) {
    }

    public void setFragment(Fragment fragment) {
        mFragment = fragment;
    }

    /**
     * A CallbackManager that is not a CallbackManagerImpl throws ClassCastException here; the SDK
     * throws FacebookException.
     */
    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        mCallbackManager = callbackManager;
        ((CallbackManagerImpl) callbackManager).registerCallback(callback);
    }

    private void logIn() {
        String user = System.getProperty(FacebookSdk.USER_PROPERTY, "").trim();
        final Intent data = new Intent();
        final int resultCode;
        if (user.isEmpty()) {
            resultCode = Activity.RESULT_CANCELED;
        } else {
            resultCode = Activity.RESULT_OK;
            data.putExtra(CallbackManagerImpl.EXTRA_USER, user);
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (mFragment != null) {
                    mFragment.onActivityResult(CallbackManagerImpl.LOGIN_REQUEST_CODE, resultCode, data);
                } else if (mCallbackManager != null) {
                    mCallbackManager.onActivityResult(CallbackManagerImpl.LOGIN_REQUEST_CODE, resultCode, data);
                }
            }
        });
    }
}
