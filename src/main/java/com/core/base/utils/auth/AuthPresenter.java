package com.core.base.utils.auth;

import com.core.base.utils.BasePresenter;

/**
 * This abstract class should be used by all apps presenter in order to check for user authentication.
 *
 * If an user is not authenticated, a login screen willl be called.
 * */
public abstract class AuthPresenter<V> extends BasePresenter<V> {

    /**
     * Called from checkUserAuthStatus on the presenter's thread whenever UserAuth reports no
     * session.
     */
    public abstract void showAuthScreen();

    /**
     * Method used to check if user is authenticated or not.
     * If user is not authenticated, then an authentication screen will be shown.
     * */
    public void checkUserAuthStatus() {
        // Relies on UserAuth's in-memory state only, so it reports unauthenticated until a login
        // or setLoggedData fills the token and user id.
        if (!UserAuth.getInstance().isAuthenticated()) {
            showAuthScreen();
        }
    }
}
