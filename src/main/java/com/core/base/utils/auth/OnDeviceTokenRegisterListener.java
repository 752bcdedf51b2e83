package com.core.base.utils.auth;

/**
 * Interface used to communicate with apps.
 * */
public interface OnDeviceTokenRegisterListener {
    /**
     * Method used by core to comunicate with apps when a new device token was registered.
     * */
    void onDeviceTokenRegister(String deviceToken) throws UserAuth.UserAuthInitException;

    /**
     * Called after the device token is cleared; throws when no listener was set through init.
     */
    void onDeviceTokenReset() throws UserAuth.UserAuthInitException;
}
