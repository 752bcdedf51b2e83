/*
 * Sends profile, account-setup and username changes to the server through Api and turns each reply
 * into a string map for the caller's GenericCallback. Each public method first reports failure
 * when NetworkUtils shows no connection. Otherwise it wraps the caller's callback in a string
 * callback that the Api call completes. Replies are read through the shared AuthenticationParser
 * instance, which must be parsed before its isSuccess, data and message are read. On success the
 * logged-in user in UserAuth is updated. Rejected input comes back through success with status
 * "failed_validation", so callers must check the status key.
 */
package com.core.base.providers.remote

import com.core.base.utils.api.Api
import com.core.base.utils.api.GenericCallback
import com.core.base.utils.api.NetworkUtils
import com.core.base.utils.auth.AuthenticationParser
import com.core.base.utils.auth.UserAuth
import java.io.File
import java.util.HashMap

object ProfileSyncDataProvider {
    /**
     * The wrapper forwards everything to the caller: transport errors are logged and passed to
     * failure, while any server reply, accepted or not, goes through setProfileFromResult.
     */
    fun saveProfileInfo(
        params: HashMap<String, String>,
        photo: File?, photoFileName: String?, photoInputName: String?, callback: GenericCallback<HashMap<String, String>>
    ) {
        if (NetworkUtils.connectionStatus == NetworkUtils.NetworksStatus.NO_CONNECTION) {
            callback.failure(Exception("No internet connection!"))
            return
        }
        val apiCallback = object : GenericCallback<String> {
            override fun success(result: String?) {
                setProfileFromResult(result, callback)
            }

            override fun failure(error: Exception?) {
                error?.printStackTrace()
                callback.failure(error)
            }
        }
        Api.getInstance().saveProfileInfo(params, photo, photoFileName, photoInputName, apiCallback)
    }

    fun saveAccountSetup(
        userToken: String, name: String?, username: String?, photo: File?, photoFileName: String?,
        photoInputName: String?, facebookData: HashMap<String, String>? = null, callback: GenericCallback<HashMap<String, String>>
    ) {
        if (NetworkUtils.connectionStatus == NetworkUtils.NetworksStatus.NO_CONNECTION) {
            callback.failure(Exception("No internet connection!"))
            return
        }
        val apiCallback = object : GenericCallback<String> {
            override fun success(result: String?) {
                setProfileFromResult(result, callback)
            }

            override fun failure(error: Exception?) {
                error?.printStackTrace()
                callback.failure(error)
            }
        }
        // Only non-null name and username are sent, and user_token is always present. facebookData
        // is added last, so any key it shares with these, such as name, replaces the value set
        // above.
        val params = HashMap<String, String>()
        if (name != null) params["name"] = name
        if (username != null) params["username"] = username
        params["user_token"] = userToken
        if (facebookData != null) {
            params.putAll(facebookData)
        }
        Api.getInstance().setupAccount(params, photo, photoFileName, photoInputName, apiCallback)
    }

    /**
     * Parses the reply, then either logs the user in from the returned fields or builds a
     * validation report; both outcomes reach the caller through success.
     */
    private fun setProfileFromResult(result: String?, callback: GenericCallback<HashMap<String, String>>) {
        AuthenticationParser.getInstance().parse(result)
        val status = HashMap<String, String>()
        if (AuthenticationParser.getInstance().isSuccess) {
            val userData = AuthenticationParser.getInstance().data
            userData["message"] = AuthenticationParser.getInstance().jsonStringMessage
            val id = userData["id"]
            // A missing id gives 0L, while id text that is not a whole number makes toLong throw
            // NumberFormatException.
            val userId = id?.toLong() ?: 0L
            val userToken = userData["user_token"]
            val userEmail = userData["email"]
            val userName = userData["name"]
            val userPhoto = userData["photo"]
            val userDob = userData["birthday"]
            val userGender = userData["gender"]
            val username = userData["username"]
            val phoneNumber = userData["phone"]
            val phoneVerifiedText = userData["verified_phone"]
            // toBoolean is true only for the text "true" in any letter case, so "1", "yes" or a
            // missing key all count as not verified.
            val isPhoneVerified = if (phoneVerifiedText != null) phoneVerifiedText.toBoolean() else false
            val emailVerifiedText = userData["verified_email"]
            val isEmailVerified = if (emailVerifiedText != null) emailVerifiedText.toBoolean() else false
            UserAuth.getInstance().onLoggedIn(
                userToken, userId, userEmail, userName, userPhoto, userDob, userGender, username, phoneNumber,
                isPhoneVerified, isEmailVerified
            )
            // The caller gets the full user data map with the parser message and status "success"
            // added.
            userData["status"] = "success"
            callback.success(userData)
        } else {
            val errorValidations = AuthenticationParser.getInstance().validations
            status["status"] = "failed_validation"
            // The parser gives an empty text when the server sends no message.
            status["message"] = AuthenticationParser.getInstance().jsonStringMessage!!
            // Validation entries are added after status and message, so a validation key named
            // status or message overwrites them.
            status.putAll(errorValidations)
            callback.success(status)
        }
    }

    fun saveUsername(params: HashMap<String, String>, callback: GenericCallback<HashMap<String, String>>) {
        if (NetworkUtils.connectionStatus == NetworkUtils.NetworksStatus.NO_CONNECTION) {
            callback.failure(Exception("No internet connection!"))
            return
        }
        val apiCallback = object : GenericCallback<String> {
            override fun success(result: String?) {
                AuthenticationParser.getInstance().parse(result)
                val status = HashMap<String, String>()
                if (AuthenticationParser.getInstance().isSuccess) {
                    val userData = AuthenticationParser.getInstance().data
                    userData["message"] = AuthenticationParser.getInstance().jsonStringMessage
                    val username = userData["username"]
                    // The username is stored in UserAuth before the null check, so a null username
                    // is written there and then reported through failure.
                    UserAuth.getInstance().loggedUser.userName = username
                    UserAuth.getInstance().saveUsername(username)
                    if (username != null) {
                        userData["status"] = "success"
                        callback.success(userData)
                    } else {
                        callback.failure(Exception("Upss, something went wrong! Please try again later."))
                    }
                } else {
                    // Unlike setProfileFromResult, this report carries no message key.
                    val errorValidations = AuthenticationParser.getInstance().validations
                    status["status"] = "failed_validation"
                    status.putAll(errorValidations)
                    callback.success(status)
                }
            }

            override fun failure(error: Exception?) {
                error?.printStackTrace()
                callback.failure(error)
            }
        }
        Api.getInstance().saveUsername(params, apiCallback)
    }
}
