/*
 * Callbacks for login and logout. UserAuth implements them itself and forwards each call, after
 * updating its own state, to the app listener given in init.
 */
package com.core.base.utils.auth;

public interface OnAuthenticationListener {

    void onLoggedIn(String token, long userId, String email, String name, String photo, String birthday,
                    String gender, String username, String phone, boolean verifiedPhone, boolean verifiedEmail) throws UserAuth.UserAuthInitException;

    void onLoggedIn(String token, long userId, String email) throws UserAuth.UserAuthInitException;

    void onLoggedOut() throws UserAuth.UserAuthInitException;
}
