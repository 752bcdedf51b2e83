/*
 * Keeps user settings in step with the server through one shared instance reached by getInstance.
 * saveSettings sends boolean flags as "1" or "0" text and only logs the outcome. getSettings
 * returns the parsed flag map to the caller.
 */
package com.core.base.providers.remote

import com.core.base.parsers.SettingsParser
import com.core.base.utils.api.Api
import com.core.base.utils.api.GenericCallback
import com.core.base.utils.api.NetworkUtils
import com.core.base.utils.auth.UserAuth
import java.util.HashMap

class SettingsSyncDataProvider private constructor() {

    fun saveSettings(settings: HashMap<String, Boolean>) {
        // When offline, the save is dropped silently and not retried.
        if (NetworkUtils.connectionStatus == NetworkUtils.NetworksStatus.NO_CONNECTION) return
        val settingsString = HashMap<String, String>()
        // A key mapped to false or null is sent as "0"; for example {sound=true, vibrate=false} is
        // sent as {sound="1", vibrate="0"}.
        for (key in settings.keys) settingsString[key] = if (settings[key] == true) "1" else "0"

        val callback = object : GenericCallback<String> {
            override fun success(result: String?) = println(result)
            override fun failure(error: Exception?) {
                error?.printStackTrace()
            }
        }
        Api.getInstance().saveSettings(settingsString, callback)
    }

    fun getSettings(callback: GenericCallback<HashMap<String, Boolean>>) {
        if (NetworkUtils.connectionStatus == NetworkUtils.NetworksStatus.NO_CONNECTION) {
            callback.failure(Exception("No internet connection!"))
            return
        }
        // When not authenticated the method returns without calling either callback, so a caller
        // waiting on it gets no answer.
        if (!UserAuth.getInstance().isAuthenticated) return
        val apiCallback = object : GenericCallback<String> {
            override fun success(result: String?) {
                SettingsParser.getInstance().parse(result)
                val settingsParser = SettingsParser.getInstance()
                // An accepted reply with no settings is also treated as a failure.
                if (!settingsParser.isSuccess || settingsParser.getSettings().isEmpty()) {
                    callback.failure(Exception("Something went wrong!"))
                    return
                }
                callback.success(settingsParser.getSettings())
            }

            override fun failure(error: Exception?) {
                error?.printStackTrace()
                callback.failure(error)
            }
        }
        Api.getInstance().getSettings(HashMap(), apiCallback)
    }

    companion object {
        private val instance = SettingsSyncDataProvider()
        @JvmStatic fun getInstance() = instance
    }
}
