/*
 * Drives Facebook sign-in for the screen through one shared presenter. fbLoginUser checks
 * connectivity, then passes the credentials and a callback to the data provider. On success the
 * callback hands the returned map to UserAuth; on failure it reports to the view. The other
 * actions pass email, error and phone-verification outcomes to the view, and each one checks for a
 * missing view first.
 */
package com.core.authentication;

import com.core.base.providers.local.AuthenticationDataProvider;
import com.core.base.utils.BasePresenter;
import com.core.base.utils.CustomSharedPrefs;
import com.core.base.utils.OnCustomSharedPrefsListener;
import com.core.base.utils.api.GenericCallback;
import com.core.base.utils.api.NetworkUtils;
import com.core.base.utils.auth.UserAuth;

import java.util.HashMap;

public class AuthenticationPresenter extends BasePresenter<AuthenticationContract.View>
        implements AuthenticationContract.ViewActions {

    private AuthenticationDataProvider mDataProvider = new AuthenticationDataProvider();
    /**
     * Created on the first getInstance call and returned by every later call, so the data provider
     * and the attached view are shared by all callers.
     */
    private static AuthenticationPresenter mInstance;

    public static AuthenticationPresenter getInstance() {
        if (mInstance == null) {
            mInstance = new AuthenticationPresenter();
        }

        return mInstance;
    }

    private AuthenticationPresenter() {
    }

    @Override
    public void fbLoginUser(
            String fbToken, String pictureUrl, String firstName, String lastName, String email,
            String deviceToken, String deviceType, String appVersion) {

        // With no connection the user sees an error and the provider is never called, so no
        // callback fires.
        if (NetworkUtils.INSTANCE.getConnectionStatus() == NetworkUtils.NetworksStatus.NO_CONNECTION) {
            if (isViewAttached() && getView() != null) {
                getView().showError("No internet connection!");
            }

            return;
        }

        GenericCallback<HashMap<String, String>> callback = new GenericCallback<HashMap<String, String>>() {
            @Override
            public void success(HashMap<String, String> result) {
                // The whole result map and the current view go to UserAuth, and this presenter
                // does nothing more on success.
                UserAuth.getInstance().loginFromUserData(result, getView());
            }

            @Override
            public void failure(Exception error) {
                error.printStackTrace();

                if (isViewAttached() && getView() != null) {
                    getView().showError(error.getMessage());
                    getView().loginResult(false, "Upss, something went wrong! Please try again later.");
                }
            }
        };

        mDataProvider.facebookLogin(
                fbToken, firstName, pictureUrl, lastName, email,
                deviceToken, deviceType, appVersion, callback);
    }

    @Override
    public void emailRequired() {
        if (isViewAttached() && getView() != null) {
            // The failed result is sent before the email prompt, so the view gets
            // loginResult(false, null) first.
            getView().loginResult(false, null);
            getView().emailRequired();
        }
    }

    @Override
    public void loginError(int errorCode) {
        if (isViewAttached() && getView() != null) {
            getView().showError(errorCode);
        }
    }

    @Override
    public void goPhoneAuthIfNeed() {
        OnCustomSharedPrefsListener prefs = CustomSharedPrefs.getInstance().getCustomSharedPrefs();

        // Phone authentication is shown only when prefs exist and a nonzero resend-SMS time is
        // stored; a stored zero means no prompt.
        if (prefs != null && prefs.getResendSmsCodeTime() != 0 && getView() != null) {
            getView().showPhoneAuthentication();
        }
    }
}
