/*
 * Drives the profile setup screen by reading the pending-setup flag and user token from shared
 * preferences and sending the profile to ProfileSyncDataProvider. The profile is either typed in
 * (name, username, photo) or built from Facebook data. userProcess has to run first, because it
 * fills the userToken that both submit paths send. One saveLoading flag, shared by both paths,
 * drops new submissions until a callback clears it. The response map is routed by its "status":
 * "success" clears the setup flag and logs the user in, "failed_validation" sends field messages
 * to the view, and any other value closes the screen.
 */
package com.core.profile

import com.core.base.providers.local.AuthenticationDataProvider
import com.core.base.providers.remote.ProfileSyncDataProvider
import com.core.base.utils.BasePresenter
import com.core.base.utils.CustomSharedPrefs
import com.core.base.utils.api.GenericCallback
import com.core.base.utils.api.NetworkUtils
import com.core.base.utils.auth.UserAuth
import java.io.File
import java.util.HashMap

class ProfileSetupPresenter private constructor() :
    BasePresenter<ProfileSetupContract.View>(), ProfileSetupContract.ViewActions {
    companion object {
        /**
         * The single instance is kept for the life of the process, so userToken and saveLoading
         * carry over when views attach and detach.
         */
        private val instance = ProfileSetupPresenter()
        @JvmStatic fun getInstance() = instance
    }

    /**
     * Stays empty until userProcess reads it, and is sent as the token by both saveProfile and
     * fillFromFacebook.
     */
    private var userToken = ""
    /**
     * Set when either submit path starts and cleared in its callback or on the offline early
     * return.
     */
    private var saveLoading = false

    override fun userProcess() {
        val needSetup = CustomSharedPrefs.instance.getCustomSharedPrefs()?.getNeedSetup() ?: false
        userToken = CustomSharedPrefs.instance.getCustomSharedPrefs()?.getUserToken() ?: ""

        // The setup screen stays open only while setup is pending for a user with a token
        if (!needSetup || userToken.length == 0) {
            view?.closeProfileSetup()
        }
    }

    /**
     * Every call first clears all three field messages and then sets each one whose key is
     * present. For example, {"status":"failed_validation","username":"taken"} clears name and
     * photo and shows "taken" under username.
     */
    private fun processValidations(data: HashMap<String, String>) {
        view?.nameValidation(null)
        view?.photoValidation(null)
        view?.usernameValidation(null)

        for (key in data.keys) {
            when(key)  {
                "name" -> view?.nameValidation(data["name"])
                "username" -> view?.usernameValidation(data["username"])
                "photo" -> view?.photoValidation(data["photo"])
                // The status entry is not a validation message
                "status" -> {}
                else -> view?.showError(data[key])
            }
        }
    }

    private fun processProfileData(userData: HashMap<String, String>?) {
        // Clearing with an empty map removes stale field messages before the new response is
        // handled.
        processValidations(HashMap())

        if (userData != null) {
            // A map without a status is treated as "error" and falls into the closing branch.
            val status = userData["status"] ?: "error"

            when (status) {
                "success" -> {
                    // The setup flag is cleared before login, so a later userProcess call closes
                    // the screen.
                    CustomSharedPrefs.instance.getCustomSharedPrefs()?.setNeedSetup(false)

                    loginWithPhone(userData)

                    view?.hideLoading()
                }
                "failed_validation" -> {
                    processValidations(userData)

                    view?.hideLoading()
                    view?.logoutFromFacebook()
                }
                else -> {
                    view?.closeProfileSetup()
                    view?.hideLoading()
                    view?.logoutFromFacebook()
                }
            }
        }
    }

    /**
     * The file name is taken from photo and is null when no photo is given.
     */
    override fun saveProfile(name: String, username: String?, photo: File?) {
        // Taps made while any submission is in flight are ignored.
        if (saveLoading) {
            return
        }

        saveLoading = true
        view?.showLoading()

        val callback = object : GenericCallback<HashMap<String, String>> {
            override fun success(userData: HashMap<String, String>?) {
                processProfileData(userData)

                // The flag is cleared only after processProfileData, so the view updates happen
                // while a repeat submission is still blocked.
                saveLoading = false
            }

            override fun failure(error: Exception?) {
                error?.printStackTrace()

                view?.hideLoading()

                saveLoading = false
            }
        }

        ProfileSyncDataProvider.saveAccountSetup(userToken, name, username, photo, photo?.name, "photo", null, callback)
    }

    override fun fillFromFacebook(token: String, userId: String, expire: String, email: String, name: String, photoUrl: String, birthday: String, gender: String) {
        if (saveLoading) {
            return
        }

        saveLoading = true
        view?.showLoading()

        val provider = AuthenticationDataProvider()

        // Offline check runs after showLoading, so it hides it again.
        if (NetworkUtils.connectionStatus == NetworkUtils.NetworksStatus.NO_CONNECTION) {
            if (isViewAttached) {
                view?.hideLoading()
                view?.showError("No internet connection!")
            }

            // Cleared here because no callback will run on this path.
            saveLoading = false

            return
        }

        val facebookData = provider.generateResultFromFacebook(userToken, expire, userId, email, name, photoUrl, birthday, gender)

        val callback = object : GenericCallback<HashMap<String, String>> {
            override fun success(userData: HashMap<String, String>?) {
                processProfileData(userData)

                saveLoading = false
            }

            override fun failure(error: Exception?) {
                error?.printStackTrace()

                view?.hideLoading()
                view?.showError(error?.message)
                view?.logoutFromFacebook()

                saveLoading = false
            }
        }

        // The manual fields are null on this path, and only the Facebook payload is sent with the
        // token.
        ProfileSyncDataProvider.saveAccountSetup(userToken, null, null, null, null, null, facebookData, callback)
    }

    private fun loginWithPhone(userData: HashMap<String, String>) {
        // The current view is passed as is, so it is null when no view is attached.
        UserAuth.getInstance().loginFromUserData(userData, view)
    }
}
