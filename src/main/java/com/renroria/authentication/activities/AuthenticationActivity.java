/*
 * Shows the login screen in full-screen mode by hosting a single AuthenticationFragment, which
 * does the actual login work. On a fresh start it creates the fragment, hands it the launching
 * intent's extras as arguments and adds it under a known tag. On recreation it looks the fragment
 * up again from the saved state. Back navigation is blocked until UserAuth reports an
 * authenticated user.
 */
package com.renroria.authentication.activities;

import android.os.Bundle;
import android.support.annotation.Nullable;

import com.core.base.utils.auth.UserAuth;
import com.renroria.R;
import com.renroria.authentication.fragments.AuthenticationFragment;
import com.renroria.base.activities.BaseFullScreenActivity;

public class AuthenticationActivity extends BaseFullScreenActivity {
    private AuthenticationFragment mAuthenticationFragment;

    @Override
    protected void init(@Nullable Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            // Reads the fragment reference stored in the saved bundle under TAG instead of adding
            // a second instance.
            mAuthenticationFragment = (AuthenticationFragment)getSupportFragmentManager().getFragment(savedInstanceState, AuthenticationFragment.TAG);
        } else {
            mAuthenticationFragment = new AuthenticationFragment();
            // The launching intent's extras become the fragment's arguments; a null extras bundle
            // is passed through as is.
            mAuthenticationFragment.setArguments(getIntent().getExtras());
            getSupportFragmentManager()
                    .beginTransaction()
                    .add(R.id.authentication_fragment_wrapper, mAuthenticationFragment, AuthenticationFragment.TAG)
                    .commit();
        }
    }


    protected int getActivityLayout() {
        return R.layout.activity_authentication;
    }

    /**
     * BaseActivity only uses this when shouldCreateParentTask() returns true, which it does not
     * here.
     */
    protected Class getMainClass() {
        return AuthenticationActivity.class;
    }

    @Override
    public void onBackPressed() {
        // Until the user is authenticated, back presses are swallowed, so the screen cannot be
        // left by going back.
        if (UserAuth.getInstance().isAuthenticated()) {
            super.onBackPressed();
        }
    }

    @Override
    protected boolean shouldCreateParentTask() {
        return false;
    }
}
