/*
 * Declares the two sides of the sign-in screen: View is what the presenter can ask the screen to
 * show, and ViewActions is the Facebook sign-in, error and phone-check requests the screen sends.
 */
package com.core.authentication;

import com.core.base.utils.BaseView;
import com.core.base.utils.LoginView;

public class AuthenticationContract {

    public interface View extends BaseView, LoginView {
        void emailRequired();

        void showPhoneAuthentication();
    }

    public interface ViewActions {
        void fbLoginUser(
                String fbToken, String pictureUrl, String firstName, String lastName, String email,
                String deviceToken, String deviceType, String appVersion);

        void emailRequired();

        void loginError(int errorCode);

        void goPhoneAuthIfNeed();
    }
}
